package app.syretec.pip.ui.screens

/**
 * label holds the display text; constant order fixes ordinal() and entries.
 */
enum class DarkMode(val label: String) {
  SYSTEM("System"),
  LIGHT("Light"),
  DARK("Dark"),
}
