package app.syretec.pip

import kotlinx.serialization.Serializable

/**
 * The release feed. It carries one slot per build stream.
 *
 * A stream is nullable because the feed may not contain it.
 */
@Serializable
data class ReleaseFeed(
    val release: Release? = null,
    val debug: Release? = null,
)
