/*
 * Room DAO that reads and writes the messages and reactions tables for chat screens, delivery
 * tracking and expiry. The Flows from observe and observeReactions re-emit when Room sees the
 * tables they read change, while the suspend queries run once. Status moves forward through
 * markDelivered and markReadByPeer, and raiseStatus picks between them. Several queries compare
 * status with text literals, so those literals must match how MsgStatus is stored.
 */
package app.syretec.pip.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    /**
     * REPLACE removes any row with the same id before inserting, so re-inserting a known message
     * overwrites every column; the returned Long is the SQLite rowid.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(m: MessageEntity): Long

    @Update
    suspend fun update(m: MessageEntity)

    @Query("SELECT * FROM messages WHERE convId = :convId ORDER BY sentAt ASC")
    fun observe(convId: String): Flow<List<MessageEntity>>

    @Query("SELECT * FROM messages WHERE id = :id")
    suspend fun get(id: String): MessageEntity?

    @Query("UPDATE messages SET status = :status WHERE id = :id")
    suspend fun setStatus(id: String, status: MsgStatus)

    /**
     * Returns the newest limit rows of the conversation, newest first, with no status or sender
     * filter: limit 20 on a 50-message chat gives the last 20 sent.
     */
    @Query("SELECT * FROM messages WHERE convId = :convId ORDER BY sentAt DESC LIMIT :limit")
    suspend fun recentUnread(convId: String, limit: Int): List<MessageEntity>

    @Query("SELECT id FROM messages WHERE convId = :convId AND mine = 0 AND status != 'READ' ORDER BY sentAt ASC")
    suspend fun unreadIncomingIds(convId: String): List<String>

    @Upsert
    suspend fun react(r: ReactionEntity)

    /**
     * The status = 'SENT' guard keeps READ rows from falling back to DELIVERED and leaves PENDING
     * rows untouched.
     */
    @Query("UPDATE messages SET status = 'DELIVERED' WHERE id IN (:ids) AND status = 'SENT'")
    suspend fun markDelivered(ids: List<String>)

    @Query("DELETE FROM reactions WHERE msgId = :msgId AND uid = :uid")
    suspend fun unreact(msgId: String, uid: String)

    @Query("SELECT * FROM reactions WHERE msgId = :msgId")
    suspend fun reactions(msgId: String): List<ReactionEntity>

    @Query("DELETE FROM messages WHERE id = :id")
    suspend fun delete(id: String)

    /**
     * Keeps the row but wipes its body, attachment and file path, so none of its content stays in
     * the table.
     */
    @Query("UPDATE messages SET viewed = 1, body = '', attachmentJson = NULL, localPath = NULL WHERE id = :id")
    suspend fun markViewed(id: String)

    @Query("UPDATE messages SET status = 'READ' WHERE id IN (:ids)")
    suspend fun markReadByPeer(ids: List<String>)

    // READ receipts go through markReadByPeer, anything else counts as delivery.
    suspend fun raiseStatus(ids: List<String>, status: MsgStatus) {
        // A DELIVERED receipt for a message already at READ goes to markDelivered, whose SENT
        // guard leaves it at READ; a READ receipt always sets READ.
        if (status == MsgStatus.READ) markReadByPeer(ids) else markDelivered(ids)
    }

    @Query("SELECT * FROM reactions WHERE msgId IN (SELECT id FROM messages WHERE convId = :convId)")
    fun observeReactions(convId: String): Flow<List<ReactionEntity>>

    /**
     * Only incoming rows (mine = 0) become READ; the user's own messages keep their delivery
     * status.
     */
    @Query("UPDATE messages SET status = 'READ' WHERE convId = :convId AND mine = 0")
    suspend fun markAllRead(convId: String)

    /**
     * Keep this filter identical to convsWithUndelivered, which returns the distinct convId values
     * of exactly these rows.
     */
    @Query("SELECT * FROM messages WHERE convId = :convId AND mine = 1 AND sentAt > :since AND status = 'SENT' AND viewOnce = 0 AND attachmentJson IS NULL ORDER BY sentAt ASC")
    suspend fun undelivered(convId: String, since: Long): List<MessageEntity>

    @Query("SELECT DISTINCT convId FROM messages WHERE mine = 1 AND sentAt > :since AND status = 'SENT' AND viewOnce = 0 AND attachmentJson IS NULL")
    suspend fun convsWithUndelivered(since: Long): List<String>

    @Query("SELECT * FROM messages WHERE mine = 1 AND status = 'PENDING' ORDER BY sentAt ASC")
    suspend fun pending(): List<MessageEntity>

    @Query("DELETE FROM messages WHERE convId = :convId")
    suspend fun deleteAll(convId: String)

    /**
     * Null when no message has an expiry, otherwise the earliest deadline.
     */
    @Query("SELECT MIN(expiresAt) FROM messages WHERE expiresAt IS NOT NULL")
    suspend fun nextExpiry(): Long?

    @Query("SELECT * FROM messages WHERE expiresAt IS NOT NULL AND expiresAt <= :now")
    suspend fun expired(now: Long): List<MessageEntity>

    /**
     * Passing null clears the expiry, which takes the row out of both nextExpiry and expired.
     */
    @Query("UPDATE messages SET expiresAt = :at WHERE id = :id")
    suspend fun setExpiry(id: String, at: Long?)

    @Query("UPDATE messages SET localPath = :path WHERE id = :id")
    suspend fun setLocalPath(id: String, path: String?)

    /**
     * The senderUid match limits edits to the given sender's messages; a mismatched sender updates
     * zero rows and raises no error.
     */
    @Query("UPDATE messages SET body = :body, edited = 1 WHERE id = :id AND senderUid = :sender")
    suspend fun edit(id: String, sender: String, body: String)

    /**
     * Guarded by sender like edit; the row stays with unsent set and its content cleared.
     */
    @Query("UPDATE messages SET unsent = 1, body = '', attachmentJson = NULL, localPath = NULL WHERE id = :id AND senderUid = :sender")
    suspend fun unsend(id: String, sender: String)
}
