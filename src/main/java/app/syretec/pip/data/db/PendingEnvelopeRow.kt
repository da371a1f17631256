/*
 * Room entity for one queued encrypted envelope, keyed by id, with a tries counter that starts at
 * 0.
 */
package app.syretec.pip.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pending_envelopes")
data class PendingEnvelopeRow(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "from") val from: String,
    val type: Int,
    val ciphertext: ByteArray,
    val ts: Long,
    val tries: Int = 0
)
