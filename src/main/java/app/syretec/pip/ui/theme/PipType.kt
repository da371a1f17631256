package app.syretec.pip.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/** Semantic type roles, resolved per theme. */
object PipType {
    /**
     * These getters are composable and rebuild the style from the current PipTheme on every read,
     * so they can only be read during composition. With VT323 this gives 27.5sp on a fixed 26sp
     * line height.
     */
    val title: TextStyle
        @Composable get() = PipTheme.fonts.run {
            TextStyle(
                fontFamily = display,
                fontWeight = displayWeight,
                // vt323 display is scaled up relative to other display fonts
                fontSize = (22 * (if (display == Fonts.vt323) 1.25f else 1f)).sp,
                fontStyle = if (PipTheme.style.italicTitles) FontStyle.Italic else FontStyle.Normal,
                lineHeight = 26.sp,
            )
        }

    /**
     * With VT323 this becomes 37.5sp (30 × 1.25), but lineHeight stays fixed at 34sp and does not
     * scale with the font.
     */
    val headline: TextStyle
        @Composable get() = PipTheme.fonts.run {
            TextStyle(
                fontFamily = display,
                fontWeight = displayWeight,
                fontSize = (30 * (if (display == Fonts.vt323) 1.25f else 1f)).sp,
                lineHeight = 34.sp,
            )
        }

    // With a VT323 display font, names use the body font in Bold.
    val name: TextStyle
        @Composable get() = PipTheme.fonts.run {
            TextStyle(
                fontFamily = if (display == Fonts.vt323) body else display,
                fontWeight = if (display == Fonts.vt323) FontWeight.Bold else displayWeight,
                fontSize = 16.sp,
                lineHeight = 20.sp,
            )
        }

    val body: TextStyle
        @Composable get() = TextStyle(
            fontFamily = PipTheme.fonts.body,
            fontSize = 16.sp,
            lineHeight = 21.sp,
        )

    val small: TextStyle
        @Composable get() = TextStyle(
            fontFamily = PipTheme.fonts.body,
            fontSize = 13.sp,
            lineHeight = 17.sp,
        )

    // label sizes are scaled by the theme's labelScale
    val label: TextStyle
        /**
         * Size and line height scale together, so a labelScale of 1.5 gives 18sp on 21sp.
         */
        @Composable get() = PipTheme.fonts.run {
            TextStyle(
                fontFamily = label,
                fontSize = (12 * labelScale).sp,
                lineHeight = (14 * labelScale).sp,
                fontStyle = if (PipTheme.style.italicTitles) FontStyle.Italic else FontStyle.Normal,
                // letter-spacing is in em; uppercase labels get spacing
                // unless the label font is vt323
                letterSpacing = if (PipTheme.style.labelUppercase && label != Fonts.vt323) {
                    // This is em-based, so at 12sp it adds about 0.72sp per letter and grows with
                    // labelScale.
                    0.06.em
                } else {
                    0.em
                },
            )
        }
}
