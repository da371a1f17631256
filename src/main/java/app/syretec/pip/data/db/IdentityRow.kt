package app.syretec.pip.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A peer's identity key as last seen, keyed by Signal address. */
@Entity(tableName = "sig_identities")
data class IdentityRow(@PrimaryKey val address: String, val key: ByteArray, val trusted: Boolean = true)
