package app.syretec.pip.ui.screens

/**
 * As a data class, two entries with equal id and path compare equal.
 */
data class StickerUi(val id: String, val path: String)
