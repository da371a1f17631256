package app.syretec.pip.ui.screens

/**
 * One thing the user has picked but not sent yet.
 */
data class Pending(
    val previewPath: String?,
    val isVideo: Boolean,
    val sizeBytes: Int,
    val tooBig: Boolean,
)
