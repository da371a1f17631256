package app.syretec.pip.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A saved sticker. [path] is the app-internal file; [pack] groups stickers for the
 * picker ("My stickers" by default).
 */
@Entity(tableName = "stickers")
data class StickerEntity(
    @PrimaryKey val id: String,
    val path: String,
    val pack: String = "My stickers",
    val createdAt: Long,
)
