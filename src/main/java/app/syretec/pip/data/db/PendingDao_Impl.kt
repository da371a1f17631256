/*
 * Implements PendingDao against a RoomDatabase by preparing SQL on a connection handed out by
 * performSuspending, binding arguments by 1-based position and closing each statement in a finally
 * block. put goes through an upsert adapter that pairs an INSERT with an UPDATE keyed on id. all
 * steps through the result rows and maps columns, found by name, into PendingEnvelopeRow. delete
 * and purge each bind one argument and step once. Reads pass read-only true and no transaction;
 * writes pass read-only false inside a transaction.
 */
package app.syretec.pip.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class PendingDao_Impl(
  __db: RoomDatabase,
) : PendingDao {
  private val __db: RoomDatabase

  /**
   * Upsert tries the INSERT first, and falls back to the UPDATE when the insert fails on a unique
   * constraint, so an existing id is overwritten rather than rejected.
   */
  private val __upsertAdapterOfPendingEnvelopeRow: EntityUpsertAdapter<PendingEnvelopeRow>
  init {
    this.__db = __db
    this.__upsertAdapterOfPendingEnvelopeRow = EntityUpsertAdapter<PendingEnvelopeRow>(object :
        EntityInsertAdapter<PendingEnvelopeRow>() {
      protected override fun createQuery(): String =
          "INSERT INTO `pending_envelopes` (`id`,`from`,`type`,`ciphertext`,`ts`,`tries`) VALUES (?,?,?,?,?,?)"

      // Binding positions 1 to 6 follow the column order in the INSERT text, so the two must
      // change together.
      protected override fun bind(statement: SQLiteStatement, entity: PendingEnvelopeRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.from)
        // SQLite integers are bound as Long, so Int fields are widened here and narrowed again on
        // read.
        statement.bindLong(3, entity.type.toLong())
        statement.bindBlob(4, entity.ciphertext)
        statement.bindLong(5, entity.ts)
        statement.bindLong(6, entity.tries.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<PendingEnvelopeRow>() {
      // Every column is rewritten, matched by the row's current id.
      protected override fun createQuery(): String =
          "UPDATE `pending_envelopes` SET `id` = ?,`from` = ?,`type` = ?,`ciphertext` = ?,`ts` = ?,`tries` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PendingEnvelopeRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.from)
        statement.bindLong(3, entity.type.toLong())
        statement.bindBlob(4, entity.ciphertext)
        statement.bindLong(5, entity.ts)
        statement.bindLong(6, entity.tries.toLong())
        // The seventh placeholder is the WHERE id, so id is bound twice.
        statement.bindText(7, entity.id)
      }
    })
  }

  public override suspend fun put(r: PendingEnvelopeRow): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfPendingEnvelopeRow.upsert(_connection, r)
  }

  /**
   * An empty table yields an empty list, not null.
   */
  public override suspend fun all(): List<PendingEnvelopeRow> {
    val _sql: String = "SELECT * FROM pending_envelopes ORDER BY ts ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are resolved once before the loop; a missing column throws here instead of
        // giving a wrong read per row.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFrom: Int = getColumnIndexOrThrow(_stmt, "from")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCiphertext: Int = getColumnIndexOrThrow(_stmt, "ciphertext")
        val _columnIndexOfTs: Int = getColumnIndexOrThrow(_stmt, "ts")
        val _columnIndexOfTries: Int = getColumnIndexOrThrow(_stmt, "tries")
        val _result: MutableList<PendingEnvelopeRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingEnvelopeRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpFrom: String
          _tmpFrom = _stmt.getText(_columnIndexOfFrom)
          val _tmpType: Int
          // Stored as a 64-bit integer and cut to Int with toInt.
          _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          val _tmpCiphertext: ByteArray
          _tmpCiphertext = _stmt.getBlob(_columnIndexOfCiphertext)
          val _tmpTs: Long
          _tmpTs = _stmt.getLong(_columnIndexOfTs)
          val _tmpTries: Int
          _tmpTries = _stmt.getLong(_columnIndexOfTries).toInt()
          _item = PendingEnvelopeRow(_tmpId,_tmpFrom,_tmpType,_tmpCiphertext,_tmpTs,_tmpTries)
          _result.add(_item)
        }
        _result
      } finally {
        // Runs even if a read or the row mapping throws, so the prepared statement is always
        // released.
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(id: String): Unit {
    val _sql: String = "DELETE FROM pending_envelopes WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // A single step runs the DELETE; an id matching no row changes nothing and raises no
        // error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun purge(before: Long): Unit {
    // For example, a row with tries 21 goes whatever its ts; a row with tries 20 is kept only
    // while ts is not below before.
    val _sql: String = "DELETE FROM pending_envelopes WHERE tries > 20 OR ts < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, before)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed because every column is a string, integer or blob.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
