package app.syretec.pip.ui.screens

import app.syretec.pip.stickers.Gif
import app.syretec.pip.ui.components.MediaHandlers

/**
 * Everything the media side of the UI needs, grouped into one value.
 */
data class MediaActions(
    val handlers: MediaHandlers = MediaHandlers(),
    /** Media waiting to be sent, if any. */
    val pending: Pending? = null,
    val onPickMedia: () -> Unit = {},
    val onCamera: () -> Unit = {},
    val onSendPending: (text: String, viewOnce: Boolean) -> Unit = { _, _ -> },
    val onCancelPending: () -> Unit = {},

    // GIFs
    val gifConfigured: Boolean = false,
    val gifQuery: String = "",
    val onGifQuery: (String) -> Unit = {},
    val gifs: List<Gif> = emptyList(),
    val gifSearching: Boolean = false,
    val onSendGif: (Gif) -> Unit = {},

    // Stickers
    val stickers: List<StickerUi> = emptyList(),
    val onSendSticker: (StickerUi) -> Unit = {},
    val onDeleteSticker: (StickerUi) -> Unit = {},
    val onMakeSticker: () -> Unit = {},

    // Voice notes
    val onVoiceStart: () -> Boolean = { false },
    val onVoiceStop: (send: Boolean) -> Unit = {},
    val recording: Boolean = false,
    val recordingMs: Long = 0,
    val recordingWave: List<Float> = emptyList(),
)
