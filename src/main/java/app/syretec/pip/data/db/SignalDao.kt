/*
 * Declares Room queries backing Signal protocol storage: sessions by address, one-time, signed and
 * Kyber pre-keys, sender keys, identity records and a string key-value table. Each record type is
 * written with an upsert and read back by its key. None of these methods suspend, so on the file
 * database they must run off the main thread.
 */
package app.syretec.pip.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface SignalDao {
    @Query("SELECT * FROM signal_sessions WHERE address = :address")
    fun session(address: String): SessionRow?
    @Upsert            fun putSession(r: SessionRow)
    @Query("DELETE FROM signal_sessions WHERE address = :address")
    fun deleteSession(address: String)
    /**
     * prefix gets % appended for LIKE, so % or _ inside prefix also act as wildcards, and SQLite
     * LIKE ignores ASCII case.
     */
    @Query("DELETE FROM signal_sessions WHERE address LIKE :prefix || '%'")
    fun deleteSessions(prefix: String)   // address prefix match
    @Query("SELECT address FROM signal_sessions WHERE address LIKE :prefix || '%'")
    fun sessionAddresses(prefix: String): List<String>
    /**
     * Addresses with no stored session are simply absent from the result, so it can be shorter
     * than the input.
     */
    @Query("SELECT * FROM signal_sessions WHERE address IN (:addresses)")
    fun sessions(addresses: List<String>): List<SessionRow>

    @Query("SELECT * FROM prekeys WHERE id = :id")           fun preKey(id: Int): PreKeyRow?
    @Upsert            fun putPreKey(r: PreKeyRow)
    @Query("DELETE FROM prekeys WHERE id = :id")             fun deletePreKey(id: Int)
    @Query("SELECT COUNT(*) FROM prekeys")                   fun preKeyCount(): Int
    /**
     * Null when the table is empty, since MAX over no rows is NULL.
     */
    @Query("SELECT MAX(id) FROM prekeys")                    fun maxPreKeyId(): Int?

    @Query("SELECT * FROM signed_prekeys WHERE id = :id")    fun signedPreKey(id: Int): SignedPreKeyRow?
    @Upsert            fun putSignedPreKey(r: SignedPreKeyRow)
    @Query("SELECT * FROM signed_prekeys")                   fun signedPreKeys(): List<SignedPreKeyRow>
    @Query("DELETE FROM signed_prekeys WHERE id = :id")      fun deleteSignedPreKey(id: Int)

    @Query("SELECT * FROM signal_sender_keys WHERE `key` = :key") fun senderKey(key: String): SenderKeyRow?
    @Upsert            fun putSenderKey(r: SenderKeyRow)

    @Query("SELECT * FROM signal_kyber_prekeys WHERE id = :id") fun kyberPreKey(id: Int): KyberPreKeyRow?
    @Upsert            fun putKyberPreKey(r: KyberPreKeyRow)
    @Query("DELETE FROM signal_kyber_prekeys WHERE id = :id") fun deleteKyberPreKey(id: Int)
    /**
     * Sets used to 1 instead of deleting: kyberPreKeys, which returns only rows with used = 0,
     * stops listing it, while kyberPreKey still finds it by id.
     */
    @Query("UPDATE signal_kyber_prekeys SET used = 1 WHERE id = :id") fun markKyberUsed(id: Int)
    @Query("SELECT * FROM signal_kyber_prekeys WHERE used = 0") fun kyberPreKeys(): List<KyberPreKeyRow>

    @Query("SELECT * FROM signal_identity_records WHERE address = :address") fun identity(address: String): IdentityRow?
    @Upsert            fun putIdentity(r: IdentityRow)

    /**
     * Returns only the value column, or null when no row has that key.
     */
    @Query("SELECT value FROM signal_kv WHERE `key` = :key") fun kv(key: String): String?
    @Upsert            fun putKv(r: KvRow)
}
