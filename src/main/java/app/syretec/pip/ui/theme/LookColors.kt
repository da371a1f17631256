package app.syretec.pip.ui.theme

import androidx.compose.ui.graphics.Color

/** Semantic palette of a look. */
data class LookColors(
    val bg: Color,
    val fg: Color,
    val muted: Color,
    val top: Color,
    val topFg: Color,
    val topMuted: Color,
    val avatar: Color,
    val avatarFg: Color,
    val accent: Color,
    val accentFg: Color,
    val bubbleThem: Color,
    val bubbleThemFg: Color,
    val bubbleMe: Color,
    val bubbleMeFg: Color,
    val chip: Color,
    val line: Color,
    val input: Color,
    val inputFg: Color,
    val surface: Color,
    val danger: Color,
    val ok: Color,
    val isDark: Boolean,
)
