/*
 * Room data-access interface for the contacts table. Flow queries re-emit whenever the table
 * changes, and suspend queries read once. Each UPDATE changes only the named columns of the row
 * matching uid, leaving the rest of the row as stored.
 */
package app.syretec.pip.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactDao {
    /**
     * Verified contacts come first, since true sorts above false under DESC. Names then sort
     * ignoring ASCII case.
     */
    @Query("SELECT * FROM contacts ORDER BY verified DESC, name COLLATE NOCASE") fun observeAll(): Flow<List<ContactEntity>>
    @Query("SELECT * FROM contacts WHERE uid = :uid") fun observe(uid: String): Flow<ContactEntity?>
    @Query("SELECT * FROM contacts WHERE uid = :uid") suspend fun get(uid: String): ContactEntity?
    @Query("SELECT * FROM contacts WHERE handle = :handle LIMIT 1") suspend fun byHandle(handle: String): ContactEntity?
    @Query("SELECT * FROM contacts WHERE uid IN (:uids)") suspend fun many(uids: List<String>): List<ContactEntity>
    /**
     * REPLACE removes any row with the same uid and inserts this one, so fields the caller leaves
     * at their defaults overwrite stored identityKey, verified or blocked values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(c: ContactEntity)
    /**
     * A uid with no row changes nothing and raises no error.
     */
    @Query("UPDATE contacts SET verified = :v WHERE uid = :uid") suspend fun setVerified(uid: String, v: Boolean)
    @Query("UPDATE contacts SET blocked = :blocked WHERE uid = :uid") suspend fun setBlocked(uid: String, blocked: Boolean)
    @Query("UPDATE contacts SET avatarPath = :path, avatarEmoji = :emoji WHERE uid = :uid")
    suspend fun setAvatar(uid: String, path: String?, emoji: String?)
    /** Stores the pinned identity key together with its changed flag. */
    @Query("UPDATE contacts SET identityKey = :key, identityChanged = :changed WHERE uid = :uid")
    suspend fun setIdentity(uid: String, key: String, changed: Boolean)
    /**
     * Returns every uid, including blocked contacts.
     */
    @Query("SELECT uid FROM contacts") suspend fun allUids(): List<String>
}
