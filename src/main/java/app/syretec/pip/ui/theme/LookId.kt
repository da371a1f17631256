package app.syretec.pip.ui.theme

/**
 * The **Look** registry. Each Look is identified by a stored key;
 * unknown or missing keys fall back to [PIP].
 */
enum class LookId(val key: String) {
    PIP("pip"),
    INKWELL("inkwell"),
    BLIP("blip"),
    LUMEN("lumen"),
    ZINE("zine");

    companion object {
        /**
         * Matching is exact and case-sensitive; null or unmatched keys yield PIP.
         */
        fun fromKey(k: String?): LookId = entries.firstOrNull { it.key == k } ?: PIP
    }
}
