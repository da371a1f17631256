package app.syretec.pip.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Read-side access to the active Look from anywhere inside [PipTheme]. Reach semantic
 * colors via `PipTheme.colors` and geometry by `PipTheme.look.style`.
 */
object PipTheme {
    val look: Look @Composable get() = LocalLook.current
    /**
     * Read from its own local rather than from look, so these colors need not match look's
     * palettes.
     */
    val colors: LookColors @Composable get() = LocalLookColors.current
    val style: LookStyle @Composable get() = LocalLook.current.style
    val fonts: LookFonts @Composable get() = LocalLook.current.fonts
}

/** The active look — read by components. */
val LocalLook = staticCompositionLocalOf { Looks.pip }

/** The active look's palette for the current light/dark mode. */
val LocalLookColors = staticCompositionLocalOf { Looks.pip.light }

/** Maps a [LookColors] onto the Material 3 color scheme. */
private fun LookColors.toScheme(): ColorScheme {
    // Scheme roles not overridden below keep the Material defaults for the matching light or dark
    // mode.
    val base = if (isDark) darkColorScheme() else lightColorScheme()
    // A translucent surface layer falls back to the page bg for surfaces and containers;
    // opaque looks use `surface` directly.
    val opaque = surface.alpha > 0.9f
    // Surface alpha above 0.9 counts as opaque; at 0.5, for example, cards and containers take the
    // opaque page bg rather than a see-through surface.
    val cardSurface = if (opaque) surface else bg
    // outlineVariant keeps the line colour at half its alpha, so a line alpha of 0.8 becomes 0.4.
    return base.copy(
        primary = accent,
        onPrimary = accentFg,
        primaryContainer = bubbleMe,
        onPrimaryContainer = bubbleMeFg,
        secondary = fg,
        onSecondary = bg,
        secondaryContainer = chip,
        onSecondaryContainer = fg,
        tertiary = accent,
        onTertiary = accentFg,
        background = bg,
        onBackground = fg,
        surface = cardSurface,
        onSurface = fg,
        surfaceVariant = chip,
        onSurfaceVariant = muted,
        inverseSurface = fg,
        inverseOnSurface = bg,
        error = danger,
        onError = Color.White,
        outline = line,
        outlineVariant = line.copy(alpha = line.alpha * 0.5f),
        surfaceContainer = cardSurface,
        surfaceContainerHigh = cardSurface,
        surfaceContainerHighest = chip,
        surfaceContainerLow = bg,
    )
}

@Composable
fun PipTheme(
    look: Look = Looks.pip,
    dark: Boolean = false,
    content: @Composable () -> Unit,
) {
    // These same colors go to LocalLookColors and to the Material scheme, so direct reads and
    // Material components show one palette.
    val colors = look.colors(dark)
    // Re-tint the M3 typography with the look's font families.
    val baseTypography = Typography()
    // The display family covers display, headline and titleLarge styles.
    val display = look.fonts.display
    // The body family covers titleMedium and every smaller style.
    val body = look.fonts.body
    val typography = baseTypography.copy(
        displayLarge = baseTypography.displayLarge.copy(fontFamily = display),
        displayMedium = baseTypography.displayMedium.copy(fontFamily = display),
        headlineLarge = baseTypography.headlineLarge.copy(fontFamily = display),
        headlineMedium = baseTypography.headlineMedium.copy(fontFamily = display),
        headlineSmall = baseTypography.headlineSmall.copy(fontFamily = display),
        titleLarge = baseTypography.titleLarge.copy(fontFamily = display),
        titleMedium = baseTypography.titleMedium.copy(fontFamily = body),
        titleSmall = baseTypography.titleSmall.copy(fontFamily = body),
        bodyLarge = baseTypography.bodyLarge.copy(fontFamily = body),
        bodyMedium = baseTypography.bodyMedium.copy(fontFamily = body),
        bodySmall = baseTypography.bodySmall.copy(fontFamily = body),
        labelLarge = baseTypography.labelLarge.copy(fontFamily = body),
        labelMedium = baseTypography.labelMedium.copy(fontFamily = body),
        labelSmall = baseTypography.labelSmall.copy(fontFamily = body),
    )
    // Route the M3 component shape scale to the look's corner sizes.
    val shapes = Shapes(
        extraSmall = RoundedCornerShape(look.style.cornerSmall),
        small = RoundedCornerShape(look.style.cornerSmall),
        medium = RoundedCornerShape(look.style.cornerLarge),
        large = RoundedCornerShape(look.style.cornerLarge),
        extraLarge = RoundedCornerShape(look.style.cornerLarge),
    )
    // Provide our palette + look for direct access, and also drive the M3
    // theme from it so Material components re-tint.
    CompositionLocalProvider(LocalLook provides look, LocalLookColors provides colors) {
        // MaterialTheme sits inside the provider, so content can read both the look locals and the
        // Material theme.
        MaterialTheme(
            colorScheme = colors.toScheme(),
            shapes = shapes,
            typography = typography,
            content = content,
        )
    }
}
