/*
 * Implements SignalDao over a Room database, with one table each for identities, sessions,
 * prekeys, signed prekeys, Kyber prekeys and sender keys, plus a plain text key-value table. Each
 * put method hands its row to an upsert adapter built once in init. Each read prepares a
 * statement, binds arguments by 1-based position, looks up result columns by name, steps through
 * rows into row objects, and closes the statement in a finally block. Reads run read-only without
 * a transaction, while puts, deletes and markKyberUsed run as writes inside a transaction. The
 * database handle and the seven adapters are the only state, set once and shared by every call.
 */
package app.syretec.pip.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * The constructor only takes the database, and init assigns every field from it, so an instance is
 * ready once constructed and holds no per-call state.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class SignalDao_Impl(
  __db: RoomDatabase,
) : SignalDao {
  /**
   * Every method passes this handle to performBlocking, which supplies the connection the
   * statement runs on and, for writes, wraps it in a transaction.
   */
  private val db: RoomDatabase

  /**
   * EntityUpsertAdapter pairs an insert with an update: it runs the INSERT first and, if that
   * fails on a uniqueness conflict, runs the UPDATE for the same entity instead, so each put
   * method below replaces an existing row rather than failing.
   */
  private val __upsertAdapterOfIdentityRow: EntityUpsertAdapter<IdentityRow>

  private val __upsertAdapterOfSessionRow: EntityUpsertAdapter<SessionRow>

  private val __upsertAdapterOfPreKeyRow: EntityUpsertAdapter<PreKeyRow>

  private val __upsertAdapterOfSignedPreKeyRow: EntityUpsertAdapter<SignedPreKeyRow>

  private val __upsertAdapterOfKyberPreKeyRow: EntityUpsertAdapter<KyberPreKeyRow>

  private val __upsertAdapterOfSenderKeyRow: EntityUpsertAdapter<SenderKeyRow>

  private val __upsertAdapterOfKvRow: EntityUpsertAdapter<KvRow>
  /**
   * All seven adapters are built here before any method can run; their SQL strings are prepared
   * later, on the connection each upsert call receives.
   */
  init {
    this.db = __db
    this.__upsertAdapterOfIdentityRow = EntityUpsertAdapter<IdentityRow>(object : EntityInsertAdapter<IdentityRow>() {
      // The column order here fixes the bind positions used below: address is 1, key is 2, trusted
      // is 3.
      protected override fun createQuery(): String = "INSERT INTO `sig_identities` (`address`,`key`,`trusted`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: IdentityRow) {
        statement.bindText(1, entity.address)
        statement.bindBlob(2, entity.key)
        // The Boolean is stored as an integer, true as 1 and false as 0; identity() decodes any
        // non-zero value back to true.
        val _tmp: Int = if (entity.trusted) 1 else 0
        statement.bindLong(3, _tmp.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<IdentityRow>() {
      // The UPDATE rewrites address with the same value it matches on, so only the row for that
      // address changes and its key and trusted flag are overwritten together.
      protected override fun createQuery(): String = "UPDATE `sig_identities` SET `address` = ?,`key` = ?,`trusted` = ? WHERE `address` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: IdentityRow) {
        statement.bindText(1, entity.address)
        statement.bindBlob(2, entity.key)
        val _tmp: Int = if (entity.trusted) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        // Position 4 feeds the WHERE clause, so it must carry the same address as position 1, or
        // the update would hit a different row or none.
        statement.bindText(4, entity.address)
      }
    })
    // Sessions have one record blob per address; a second put for the same address replaces the
    // stored record.
    this.__upsertAdapterOfSessionRow = EntityUpsertAdapter<SessionRow>(object : EntityInsertAdapter<SessionRow>() {
      protected override fun createQuery(): String = "INSERT INTO `sig_sessions` (`address`,`record`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SessionRow) {
        statement.bindText(1, entity.address)
        statement.bindBlob(2, entity.record)
      }
    }, object : EntityDeleteOrUpdateAdapter<SessionRow>() {
      // As with identities, the address is bound twice, once as the new value and once to select
      // the row.
      protected override fun createQuery(): String = "UPDATE `sig_sessions` SET `address` = ?,`record` = ? WHERE `address` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SessionRow) {
        statement.bindText(1, entity.address)
        statement.bindBlob(2, entity.record)
        statement.bindText(3, entity.address)
      }
    })
    // Prekeys are keyed by a numeric id and hold an opaque record blob.
    this.__upsertAdapterOfPreKeyRow = EntityUpsertAdapter<PreKeyRow>(object : EntityInsertAdapter<PreKeyRow>() {
      protected override fun createQuery(): String = "INSERT INTO `sig_prekeys` (`id`,`record`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PreKeyRow) {
        // The Int id widens to Long for binding; reads narrow it back with toInt, so ids stay
        // within Int range both ways.
        statement.bindLong(1, entity.id.toLong())
        statement.bindBlob(2, entity.record)
      }
    }, object : EntityDeleteOrUpdateAdapter<PreKeyRow>() {
      protected override fun createQuery(): String = "UPDATE `sig_prekeys` SET `id` = ?,`record` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PreKeyRow) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindBlob(2, entity.record)
        statement.bindLong(3, entity.id.toLong())
      }
    })
    // Signed prekeys follow the same id-and-record layout as plain prekeys but live in their own
    // table, so equal ids in the two tables do not collide.
    this.__upsertAdapterOfSignedPreKeyRow = EntityUpsertAdapter<SignedPreKeyRow>(object : EntityInsertAdapter<SignedPreKeyRow>() {
      protected override fun createQuery(): String = "INSERT INTO `sig_signed_prekeys` (`id`,`record`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SignedPreKeyRow) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindBlob(2, entity.record)
      }
    }, object : EntityDeleteOrUpdateAdapter<SignedPreKeyRow>() {
      protected override fun createQuery(): String = "UPDATE `sig_signed_prekeys` SET `id` = ?,`record` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SignedPreKeyRow) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindBlob(2, entity.record)
        statement.bindLong(3, entity.id.toLong())
      }
    })
    // The used flag is part of the insert and the update, so putting a row with used false over a
    // row marked used resets it to unused.
    this.__upsertAdapterOfKyberPreKeyRow = EntityUpsertAdapter<KyberPreKeyRow>(object : EntityInsertAdapter<KyberPreKeyRow>() {
      protected override fun createQuery(): String = "INSERT INTO `sig_kyber_prekeys` (`id`,`record`,`used`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: KyberPreKeyRow) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindBlob(2, entity.record)
        // Encoded as 1 or 0 the same way as the identity trusted flag.
        val _tmp: Int = if (entity.used) 1 else 0
        statement.bindLong(3, _tmp.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<KyberPreKeyRow>() {
      protected override fun createQuery(): String = "UPDATE `sig_kyber_prekeys` SET `id` = ?,`record` = ?,`used` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: KyberPreKeyRow) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindBlob(2, entity.record)
        val _tmp: Int = if (entity.used) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        // Position 4 is the WHERE id and must equal position 1.
        statement.bindLong(4, entity.id.toLong())
      }
    })
    // Sender key rows are keyed by a text key; the column name is quoted because KEY is an SQLite
    // keyword.
    this.__upsertAdapterOfSenderKeyRow = EntityUpsertAdapter<SenderKeyRow>(object : EntityInsertAdapter<SenderKeyRow>() {
      protected override fun createQuery(): String = "INSERT INTO `sig_sender_keys` (`key`,`record`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SenderKeyRow) {
        statement.bindText(1, entity.key)
        statement.bindBlob(2, entity.record)
      }
    }, object : EntityDeleteOrUpdateAdapter<SenderKeyRow>() {
      protected override fun createQuery(): String = "UPDATE `sig_sender_keys` SET `key` = ?,`record` = ? WHERE `key` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SenderKeyRow) {
        statement.bindText(1, entity.key)
        statement.bindBlob(2, entity.record)
        statement.bindText(3, entity.key)
      }
    })
    // Both columns of the key-value table are bound as text; the k column selects the row on
    // update.
    this.__upsertAdapterOfKvRow = EntityUpsertAdapter<KvRow>(object : EntityInsertAdapter<KvRow>() {
      protected override fun createQuery(): String = "INSERT INTO `kv` (`k`,`v`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: KvRow) {
        statement.bindText(1, entity.k)
        statement.bindText(2, entity.v)
      }
    }, object : EntityDeleteOrUpdateAdapter<KvRow>() {
      protected override fun createQuery(): String = "UPDATE `kv` SET `k` = ?,`v` = ? WHERE `k` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: KvRow) {
        statement.bindText(1, entity.k)
        statement.bindText(2, entity.v)
        statement.bindText(3, entity.k)
      }
    })
  }

  /**
   * Writes pass isReadOnly false and inTransaction true, so the insert-then-update of the upsert
   * commits or rolls back as one unit. For example, putting an identity for an address that
   * already exists fails the INSERT and then updates that row inside the same transaction.
   */
  public override fun putIdentity(r: IdentityRow): Unit = performBlocking(db, false, true) { _connection ->
    __upsertAdapterOfIdentityRow.upsert(_connection, r)
  }

  public override fun putSession(r: SessionRow): Unit = performBlocking(db, false, true) { _connection ->
    __upsertAdapterOfSessionRow.upsert(_connection, r)
  }

  public override fun putPreKey(r: PreKeyRow): Unit = performBlocking(db, false, true) { _connection ->
    __upsertAdapterOfPreKeyRow.upsert(_connection, r)
  }

  public override fun putSignedPreKey(r: SignedPreKeyRow): Unit = performBlocking(db, false, true) { _connection ->
    __upsertAdapterOfSignedPreKeyRow.upsert(_connection, r)
  }

  public override fun putKyberPreKey(r: KyberPreKeyRow): Unit = performBlocking(db, false, true) { _connection ->
    __upsertAdapterOfKyberPreKeyRow.upsert(_connection, r)
  }

  public override fun putSenderKey(r: SenderKeyRow): Unit = performBlocking(db, false, true) { _connection ->
    __upsertAdapterOfSenderKeyRow.upsert(_connection, r)
  }

  public override fun putKv(r: KvRow): Unit = performBlocking(db, false, true) { _connection ->
    __upsertAdapterOfKvRow.upsert(_connection, r)
  }

  /**
   * Reads pass isReadOnly true and no transaction. SELECT * is mapped by column name, so
   * getColumnIndexOrThrow throws if a column is missing, and the order of table columns does not
   * matter. Only the first row is read; with no match the result is null.
   */
  public override fun identity(address: String): IdentityRow? {
    val _sql: String = "SELECT * FROM sig_identities WHERE address = ?"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, address)
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfTrusted: Int = getColumnIndexOrThrow(_stmt, "trusted")
        val _result: IdentityRow?
        if (_stmt.step()) {
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpKey: ByteArray
          _tmpKey = _stmt.getBlob(_columnIndexOfKey)
          val _tmpTrusted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfTrusted).toInt()
          // Any non-zero stored value counts as trusted, matching the 1 or 0 written by the
          // adapters.
          _tmpTrusted = _tmp != 0
          _result = IdentityRow(_tmpAddress,_tmpKey,_tmpTrusted)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding, column lookup or reading
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Same pattern as identity(): the first row for the address, or null when none exists.
   */
  public override fun session(address: String): SessionRow? {
    val _sql: String = "SELECT * FROM sig_sessions WHERE address = ?"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, address)
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfRecord: Int = getColumnIndexOrThrow(_stmt, "record")
        val _result: SessionRow?
        if (_stmt.step()) {
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpRecord: ByteArray
          _tmpRecord = _stmt.getBlob(_columnIndexOfRecord)
          _result = SessionRow(_tmpAddress,_tmpRecord)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds the IN list at call time with one placeholder per address. For three addresses,
   * appendPlaceholders adds "?,?,?", giving "... IN (?,?,?)". For an empty list no placeholders
   * are added, and SQLite accepts the empty IN list and returns no rows. Addresses without a
   * stored session are simply absent from the result, and rows come back in SQLite's order, not
   * the order of the input list.
   */
  public override fun sessions(addresses: List<String>): List<SessionRow> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM sig_sessions WHERE address IN (")
    val _inputSize: Int = addresses.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The bind index starts at 1 and advances once per address, so the Nth address fills the
        // Nth placeholder exactly as appendPlaceholders laid them out.
        for (_item: String in addresses) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfRecord: Int = getColumnIndexOrThrow(_stmt, "record")
        val _result: MutableList<SessionRow> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: SessionRow
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpRecord: ByteArray
          _tmpRecord = _stmt.getBlob(_columnIndexOfRecord)
          _item_1 = SessionRow(_tmpAddress,_tmpRecord)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches addresses that start with prefix followed by a dot and anything after it. For prefix
   * "alice" this returns "alice.1" and "alice.2" but neither "alice" itself nor "alicex.1". Any %
   * or _ inside prefix also acts as a LIKE wildcard.
   */
  public override fun sessionAddresses(prefix: String): List<String> {
    val _sql: String = "SELECT address FROM sig_sessions WHERE address LIKE ? || '.%'"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, prefix)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Only the address column is selected, so it is always at index 0 and no name lookup is
          // needed.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the prekey row for id, or null if the id is not stored.
   */
  public override fun preKey(id: Int): PreKeyRow? {
    val _sql: String = "SELECT * FROM sig_prekeys WHERE id = ?"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRecord: Int = getColumnIndexOrThrow(_stmt, "record")
        val _result: PreKeyRow?
        if (_stmt.step()) {
          val _tmpId: Int
          // The stored integer is narrowed to Int, the inverse of the widening done on write.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpRecord: ByteArray
          _tmpRecord = _stmt.getBlob(_columnIndexOfRecord)
          _result = PreKeyRow(_tmpId,_tmpRecord)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) always yields exactly one row, so the else branch returning 0 is only a fallback; an
   * empty table already gives a count of 0 through the first branch.
   */
  public override fun preKeyCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM sig_prekeys"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * MAX over an empty table still returns one row, but its value is NULL; the isNull check turns
   * that into a null result. For example, with ids 3 and 7 stored the result is 7, and with no
   * rows it is null.
   */
  public override fun maxPreKeyId(): Int? {
    val _sql: String = "SELECT MAX(id) FROM sig_prekeys"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int?
        if (_stmt.step()) {
          val _tmp: Int?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0).toInt()
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the signed prekey row for id, or null when there is none.
   */
  public override fun signedPreKey(id: Int): SignedPreKeyRow? {
    val _sql: String = "SELECT * FROM sig_signed_prekeys WHERE id = ?"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRecord: Int = getColumnIndexOrThrow(_stmt, "record")
        val _result: SignedPreKeyRow?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpRecord: ByteArray
          _tmpRecord = _stmt.getBlob(_columnIndexOfRecord)
          _result = SignedPreKeyRow(_tmpId,_tmpRecord)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every signed prekey row with no ORDER BY, so the order is whatever SQLite produces; an
   * empty table gives an empty list.
   */
  public override fun signedPreKeys(): List<SignedPreKeyRow> {
    val _sql: String = "SELECT * FROM sig_signed_prekeys"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRecord: Int = getColumnIndexOrThrow(_stmt, "record")
        val _result: MutableList<SignedPreKeyRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: SignedPreKeyRow
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpRecord: ByteArray
          _tmpRecord = _stmt.getBlob(_columnIndexOfRecord)
          _item = SignedPreKeyRow(_tmpId,_tmpRecord)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the Kyber prekey row for id with its used flag decoded, or null when the id is absent.
   */
  public override fun kyberPreKey(id: Int): KyberPreKeyRow? {
    val _sql: String = "SELECT * FROM sig_kyber_prekeys WHERE id = ?"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRecord: Int = getColumnIndexOrThrow(_stmt, "record")
        val _columnIndexOfUsed: Int = getColumnIndexOrThrow(_stmt, "used")
        val _result: KyberPreKeyRow?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpRecord: ByteArray
          _tmpRecord = _stmt.getBlob(_columnIndexOfRecord)
          val _tmpUsed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfUsed).toInt()
          // A row updated by markKyberUsed holds 1 here and so decodes as used.
          _tmpUsed = _tmp != 0
          _result = KyberPreKeyRow(_tmpId,_tmpRecord,_tmpUsed)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns all Kyber prekeys, both used and unused, with no ordering; any filtering on the used
   * flag is left to the caller.
   */
  public override fun kyberPreKeys(): List<KyberPreKeyRow> {
    val _sql: String = "SELECT * FROM sig_kyber_prekeys"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRecord: Int = getColumnIndexOrThrow(_stmt, "record")
        val _columnIndexOfUsed: Int = getColumnIndexOrThrow(_stmt, "used")
        val _result: MutableList<KyberPreKeyRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: KyberPreKeyRow
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpRecord: ByteArray
          _tmpRecord = _stmt.getBlob(_columnIndexOfRecord)
          val _tmpUsed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfUsed).toInt()
          _tmpUsed = _tmp != 0
          _item = KyberPreKeyRow(_tmpId,_tmpRecord,_tmpUsed)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The WHERE clause quotes the key column for the same keyword reason as the adapter SQL; the
   * result is null when no row matches.
   */
  public override fun senderKey(key: String): SenderKeyRow? {
    val _sql: String = "SELECT * FROM sig_sender_keys WHERE `key` = ?"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfRecord: Int = getColumnIndexOrThrow(_stmt, "record")
        val _result: SenderKeyRow?
        if (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpRecord: ByteArray
          _tmpRecord = _stmt.getBlob(_columnIndexOfRecord)
          _result = SenderKeyRow(_tmpKey,_tmpRecord)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Selects only the value column. The result is null both when no row exists and when the stored
   * value is NULL, so a caller cannot tell these two cases apart.
   */
  public override fun kv(key: String): String? {
    val _sql: String = "SELECT v FROM kv WHERE k = ?"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A single step executes the DELETE; an address with no session deletes nothing and raises no
   * error.
   */
  public override fun deleteSession(address: String): Unit = performBlocking(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM sig_sessions WHERE address = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, address)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Uses the same prefix-dot pattern as sessionAddresses, so it removes exactly the rows that call
   * would list for the same prefix and leaves a row whose address equals the bare prefix.
   */
  public override fun deleteSessions(prefix: String): Unit = performBlocking(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM sig_sessions WHERE address LIKE ? || '.%'"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, prefix)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes the prekey with this id; an unknown id changes nothing.
   */
  public override fun deletePreKey(id: Int): Unit = performBlocking(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM sig_prekeys WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes only from the signed prekey table, leaving any plain prekey with the same id in place.
   */
  public override fun deleteSignedPreKey(id: Int): Unit = performBlocking(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM sig_signed_prekeys WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets only the used flag to 1 and leaves the record untouched; an unknown id updates no rows. A
   * later kyberPreKey(id) then reports used as true.
   */
  public override fun markKyberUsed(id: Int): Unit = performBlocking(db, false, true) { _connection ->
    val _sql: String = "UPDATE sig_kyber_prekeys SET used = 1 WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes the Kyber prekey row outright, whether or not it was marked used.
   */
  public override fun deleteKyberPreKey(id: Int): Unit = performBlocking(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM sig_kyber_prekeys WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Every column maps straight to text, blob or integer binds, so no type converters are needed
   * and the list is empty.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
