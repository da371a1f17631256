package app.syretec.pip.ui.screens

/**
 * Message-level actions grouped as one object. Defaults are no-ops
 * so call sites that don't care can omit them.
 */
data class MessageActions(
    val react: (messageId: String, emoji: String?) -> Unit = { _, _ -> },
    val edit: (messageId: String, newText: String) -> Unit = { _, _ -> },
    val unsend: (messageId: String) -> Unit = {},
    val deleteForMe: (messageId: String) -> Unit = {},
    val saveSticker: (messageId: String) -> Unit = {},
)
