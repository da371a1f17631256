package app.syretec.pip.ui.screens

/**
 * The brightness setting; label is the text Settings shows for it.
 */
enum class DarkMode(val label: String) {
  SYSTEM("System"),
  LIGHT("Light"),
  DARK("Dark"),
}
