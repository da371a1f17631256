package app.syretec.pip.ui.theme

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

/** Per-Look font roles. */
data class LookFonts(
    val display: FontFamily,
    val body: FontFamily,
    /** Label text: timestamps, nav and similar small text. */
    val label: FontFamily,
    /** Letter-spacing multiplier for label text. */
    val labelScale: Float,
    /** Display titles weight. */
    val displayWeight: FontWeight,
)
