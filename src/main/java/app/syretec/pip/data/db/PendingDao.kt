/*
 * Declares Room queries for the pending_envelopes queue: upsert a row, list all rows oldest ts
 * first, delete one by id, and purge stale rows.
 */
package app.syretec.pip.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface PendingDao {
    @Upsert            suspend fun put(r: PendingEnvelopeRow)
    @Query("SELECT * FROM pending_envelopes ORDER BY ts ASC")
    suspend fun all(): List<PendingEnvelopeRow>
    @Query("DELETE FROM pending_envelopes WHERE id = :id")
    suspend fun delete(id: String)
    /**
     * A row is deleted if either test holds: more than 20 tries, or ts older than before.
     */
    @Query("DELETE FROM pending_envelopes WHERE tries > 20 OR ts < :before")
    suspend fun purge(before: Long)
}
