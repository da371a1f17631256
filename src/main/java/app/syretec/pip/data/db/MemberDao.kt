package app.syretec.pip.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface MemberDao {
    @Upsert suspend fun upsert(m: MemberEntity)
    @Upsert suspend fun upsertAll(m: List<MemberEntity>)
    @Query("SELECT * FROM members WHERE convId = :convId") suspend fun members(convId: String): List<MemberEntity>
    @Query("SELECT * FROM members") fun observeAllMembers(): Flow<List<MemberEntity>>
    @Query("SELECT c.* FROM contacts c JOIN members m ON m.uid = c.uid WHERE m.convId = :convId")
    fun observeContacts(convId: String): Flow<List<ContactEntity>>
    @Query("SELECT c.* FROM contacts c JOIN members m ON m.uid = c.uid WHERE m.convId = :convId")
    suspend fun contacts(convId: String): List<ContactEntity>
    @Query("SELECT convId FROM members WHERE uid = :uid") suspend fun convsOf(uid: String): List<String>
    @Query("DELETE FROM members WHERE convId = :convId AND uid = :uid") suspend fun remove(convId: String, uid: String)
    @Query("DELETE FROM members WHERE convId = :convId") suspend fun removeAll(convId: String)
    @Query("UPDATE members SET needsSenderKey = :needs WHERE convId = :convId")
    suspend fun setAllNeedSenderKey(convId: String, needs: Boolean)
    @Query("UPDATE members SET needsSenderKey = 0 WHERE convId = :convId AND uid = :uid")
    suspend fun senderKeySent(convId: String, uid: String)
    @Query("UPDATE members SET needsSenderKey = 1 WHERE uid = :uid") suspend fun needSenderKeyAgain(uid: String)
}
