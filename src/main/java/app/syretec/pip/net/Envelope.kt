package app.syretec.pip.net

/** One encrypted opaque blob in someone's inbox. */
data class Envelope(
    val to: String,
    val id: String,
    val from: String,
    val type: Int,
    val ciphertext: ByteArray,
    val ts: Long
)
