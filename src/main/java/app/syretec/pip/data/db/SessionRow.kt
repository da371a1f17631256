package app.syretec.pip.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Signal session record, keyed by address. */
@Entity(tableName = "signal_sessions")
data class SessionRow(@PrimaryKey val address: String, val record: ByteArray)
