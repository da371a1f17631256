package app.syretec.pip.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class StickerDao_Impl(
  __db: RoomDatabase,
) : StickerDao {
  private val __db: RoomDatabase = __db

  private val __insertAdapterOfStickerEntity: EntityInsertAdapter<StickerEntity> = object : EntityInsertAdapter<StickerEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `stickers` (`id`,`path`,`pack`,`createdAt`) VALUES (?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: StickerEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.path)
      statement.bindText(3, entity.pack)
      statement.bindLong(4, entity.createdAt)
    }
  }

  public override suspend fun put(sticker: StickerEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfStickerEntity.insert(_connection, sticker)
  }

  public override fun observeAll(): Flow<List<StickerEntity>> {
    val _sql: String = "SELECT * FROM stickers ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("stickers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfPack: Int = getColumnIndexOrThrow(_stmt, "pack")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<StickerEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(StickerEntity(_stmt.getText(_columnIndexOfId), _stmt.getText(_columnIndexOfPath),
              _stmt.getText(_columnIndexOfPack), _stmt.getLong(_columnIndexOfCreatedAt)))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM stickers WHERE id = ?")
    try {
      _stmt.bindText(1, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
