package app.syretec.pip.data.db

/** A signed pre-key: (id, serialized record). */
data class SignedPreKeyRow(val id: Int, val record: ByteArray)
