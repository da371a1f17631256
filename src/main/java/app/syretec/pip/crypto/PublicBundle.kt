package app.syretec.pip.crypto

/**
 * The client's public session-establishment material, encoded as
 * base64 strings.
 */
data class PublicBundle(
    val identityKey: String,
    val registrationId: Int,
    val signedPreKeyId: Int,
    val signedPreKey: String,
    val signedPreKeySignature: String,
    val kyberPreKeyId: Int,
    val kyberPreKey: String,
    val kyberPreKeySignature: String
)
