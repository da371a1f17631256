package app.syretec.pip.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Signal sender-key (group fan-out) record. */
@Entity(tableName = "signal_sender_keys")
data class SenderKeyRow(@PrimaryKey val key: String, val record: ByteArray)
