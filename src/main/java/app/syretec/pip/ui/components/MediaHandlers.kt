package app.syretec.pip.ui.components

import app.syretec.pip.model.Message

/** Media actions and playback state for a message. Every lambda defaults to
 *  a no-op so call sites pass only what they use. */
data class MediaHandlers(
  val open: (Message) -> Unit = {},
  val download: (Message) -> Unit = {},
  val downloading: Set<String> = emptySet(),
  val playingId: String? = null,
  val playProgress: Float = 0f,
  val togglePlay: (Message) -> Unit = {},
)
