package app.syretec.pip.stickers

/** One GIF search result: a small preview for the grid, and the full GIF sent on pick. */
data class Gif(
    val id: String,
    val previewUrl: String,
    val gifUrl: String,
    val width: Int?,
    val height: Int?,
)
