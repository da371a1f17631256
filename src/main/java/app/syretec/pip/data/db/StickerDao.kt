/*
 * Room access to saved stickers: a live list sorted newest first, an insert that upserts by id,
 * and a delete by id.
 */
package app.syretec.pip.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface StickerDao {
    @Query("SELECT * FROM stickers ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<StickerEntity>>

    /**
     * Putting a sticker whose id already exists overwrites that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun put(sticker: StickerEntity)

    @Query("DELETE FROM stickers WHERE id = :id") suspend fun delete(id: String)
}
