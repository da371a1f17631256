package app.syretec.pip.ui.theme

import androidx.compose.ui.unit.Dp

/** Per-Look **style deltas**. */
data class LookStyle(
    // Bubbles
    val bubbleRadius: Dp,
    val bubbleTail: Dp,
    val bubbleBorder: Dp,
    val bubbleFillThem: Boolean,
    val shadowOffset: Dp,
    val rowStyle: RowStyle,
    val texture: Texture,
    val glass: Boolean,
    // Chrome corners
    val cornerSmall: Dp,
    val cornerLarge: Dp,
    val avatarCorner: Dp?,
    // Type micro-modes
    val uppercaseTitles: Boolean,
    val italicTitles: Boolean,
    // Motion
    val wobble: Boolean,
    val outlineAll: Boolean,
    val glow: Boolean,
    val misregister: Boolean,
    val labelUppercase: Boolean,
)
