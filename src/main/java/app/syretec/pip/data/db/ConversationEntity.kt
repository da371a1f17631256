package app.syretec.pip.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A conversation = DIRECT (peerUid set) or GROUP (distributionId set).
 * lastAt drives the list order; lastPreview and unread describe the latest activity.
 */
@Entity(
    tableName = "conversations",
    indices = [Index("lastAt"), Index("peerUid")],
)
/**
 * lastAt starts at createdAt, so a new conversation sorts by its creation time until bumpLast
 * moves it. The lastAt index serves the list order and the peerUid index serves direct(). Nothing
 * ties type to peerUid or distributionId.
 */
data class ConversationEntity(
    @PrimaryKey val id: String,
    val type: ConvType,
    val title: String,
    val peerUid: String? = null,         // DIRECT
    val distributionId: String? = null,  // GROUP
    val createdAt: Long,
    val lastAt: Long = createdAt,        // ordering
    val lastPreview: String = "",
    val lastSenderUid: String? = null,
    val unread: Int = 0,
    val muted: Boolean = false,
    val pinned: Boolean = false,
    /** Hidden conversations are excluded from the main list. */
    val hidden: Boolean = false,
    /** Archived conversations are excluded from the main list. */
    val archived: Boolean = false,
    val disappearSeconds: Int = 0,       // 0 = off
    val myRole: String = "member",
    val draft: String = "",              // saved draft text ("" = none)
)
