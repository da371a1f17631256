package app.syretec.pip.data.db

import androidx.room.Entity

/**
 * Emoji reactions. One reaction per (msgId, uid), enforced by the
 * primary key.
 */
@Entity(tableName = "reactions", primaryKeys = ["msgId", "uid"])
data class ReactionEntity(
    val msgId: String, val uid: String, val emoji: String, val at: Long,
)
