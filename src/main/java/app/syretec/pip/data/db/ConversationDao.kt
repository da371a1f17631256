/*
 * Room data-access interface for the conversations table. The main, archived and hidden views are
 * Flows filtered on the hidden and archived flags. A row with both flags set therefore appears in
 * both the archived and hidden lists, and never in the main list. Single-column UPDATEs act on one
 * id, while upsert replaces the whole row.
 */
package app.syretec.pip.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ConversationDao {
    /**
     * Pinned rows come first, then the newest activity. lastAt defaults to createdAt, so a
     * conversation without messages sorts by its creation time.
     */
    @Query("SELECT * FROM conversations WHERE hidden = 0 AND archived = 0 ORDER BY pinned DESC, lastAt DESC")
    fun observeAll(): Flow<List<ConversationEntity>>

    /** Archived conversations. */
    @Query("SELECT * FROM conversations WHERE archived = 1 ORDER BY lastAt DESC")
    fun observeArchived(): Flow<List<ConversationEntity>>

    /** Hidden conversations. */
    @Query("SELECT * FROM conversations WHERE hidden = 1 ORDER BY lastAt DESC")
    fun observeHidden(): Flow<List<ConversationEntity>>

    /**
     * Hiding alone removes the row from observeAll but keeps it in observeArchived if it is also
     * archived.
     */
    @Query("UPDATE conversations SET hidden = :hidden WHERE id = :id")
    suspend fun setHidden(id: String, hidden: Boolean)

    @Query("UPDATE conversations SET archived = :archived WHERE id = :id")
    suspend fun setArchived(id: String, archived: Boolean)

    /**
     * An empty string clears the draft, since the entity treats empty as having no draft.
     */
    @Query("UPDATE conversations SET draft = :draft WHERE id = :id")
    suspend fun saveDraft(id: String, draft: String)

    /** Sum of unread messages across all conversations — muted chats don't count. */
    @Query("SELECT COALESCE(SUM(unread), 0) FROM conversations WHERE muted = 0")
    fun observeUnreadTotal(): Flow<Int?>

    @Query("SELECT * FROM conversations WHERE id = :id") fun observe(id: String): Flow<ConversationEntity?>
    /**
     * One-shot read of the same row that observe streams; it returns null when no row has this id.
     */
    @Query("SELECT * FROM conversations WHERE id = :id") suspend fun get(id: String): ConversationEntity?
    // most recent direct conv with this uid
    @Query("SELECT * FROM conversations WHERE type = 'DIRECT' AND peerUid = :uid ORDER BY lastAt DESC LIMIT 1")
    suspend fun direct(uid: String): ConversationEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(c: ConversationEntity)
    /**
     * Matches on the primary key id and changes nothing when no row has that id, unlike upsert,
     * which would insert one.
     */
    @Update suspend fun update(c: ConversationEntity)

    /** Sets the last message and adds to the unread count in one statement. */
    @Query("UPDATE conversations SET lastAt = :at, lastPreview = :preview, lastSenderUid = :sender, unread = unread + :unreadDelta WHERE id = :id")
    suspend fun bumpLast(id: String, at: Long, preview: String, sender: String?, unreadDelta: Int)

    /**
     * Resets the counter that bumpLast adds to, which also drops this row's share from
     * observeUnreadTotal.
     */
    @Query("UPDATE conversations SET unread = 0 WHERE id = :id") suspend fun clearUnread(id: String)
    @Query("UPDATE conversations SET muted = :muted WHERE id = :id") suspend fun setMuted(id: String, muted: Boolean)
    @Query("UPDATE conversations SET pinned = :pinned WHERE id = :id") suspend fun setPinned(id: String, pinned: Boolean)
    @Query("UPDATE conversations SET title = :title WHERE id = :id") suspend fun setTitle(id: String, title: String)
    /**
     * A value of 0 turns disappearing messages off, matching the entity default.
     */
    @Query("UPDATE conversations SET disappearSeconds = :sec WHERE id = :id") suspend fun setTimer(id: String, sec: Int)
    /**
     * Removes only the conversations row with this id; contacts live in their own table.
     */
    @Query("DELETE FROM conversations WHERE id = :id") suspend fun delete(id: String)
}
