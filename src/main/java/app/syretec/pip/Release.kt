package app.syretec.pip

import kotlinx.serialization.Serializable

/**
 * One feed entry: a build we may want to offer.
 */
@Serializable
data class Release(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String = "",
)
