package app.syretec.pip.ui.screens

/**
 * A saved sticker: its id and the path of its local file.
 */
data class StickerUi(val id: String, val path: String)
