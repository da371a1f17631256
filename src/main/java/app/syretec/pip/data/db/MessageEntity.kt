/*
 * One stored chat message, tied to its conversation by convId and ordered by sentAt, with status,
 * quote, expiry, attachment and link-preview data kept in the same row.
 */
package app.syretec.pip.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * These indices back MessageDao's per-conversation filters and its sentAt ordering; receivedAt
 * falls back to sentAt when not given.
 */
@Entity(tableName = "messages", indices = [Index("convId"), Index("sentAt")])
data class MessageEntity(
    @PrimaryKey val id: String,
    val convId: String,
    val senderUid: String,
    val mine: Boolean,
    val kind: MsgKind = MsgKind.TEXT,
    val body: String = "",
    val sentAt: Long,
    val receivedAt: Long = sentAt,
    val status: MsgStatus = MsgStatus.SENT,
    val edited: Boolean = false,
    val quoteId: String? = null,
    val quoteSender: String? = null,
    val quoteText: String? = null,
    val expiresIn: Int = 0,
    val expiresAt: Long? = null,
    val attachmentJson: String? = null,
    val localPath: String? = null,
    val unsent: Boolean = false,
    val viewOnce: Boolean = false,
    val viewed: Boolean = false,
    val previewUrl: String? = null,
    val previewTitle: String? = null,
    val previewDesc: String? = null,
)
