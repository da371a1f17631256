package app.syretec.pip.ui.theme

/** A full style preset with light and dark palettes. */
data class Look(
    val id: LookId,
    val name: String,
    val tagline: String,
    val light: LookColors,
    val dark: LookColors,
    val style: LookStyle,
    val fonts: LookFonts,
    val free: Boolean,
) {
    /**
     * The palette for dark or light mode.
     */
    fun colors(dark: Boolean): LookColors = if (dark) this.dark else this.light
}
