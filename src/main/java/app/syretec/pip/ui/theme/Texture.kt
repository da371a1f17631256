package app.syretec.pip.ui.theme

/** Surface finish texture. */
enum class Texture { NONE, PAPER, SCANLINES, HALFTONE, AURORA }
