package app.syretec.pip.ui.theme

import androidx.compose.runtime.Composable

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
