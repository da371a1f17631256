/*
 * Implements ContactDao on top of a Room database, reading and writing rows of the contacts table
 * as ContactEntity objects. One-shot reads and all writes go through performSuspending: reads pass
 * isReadOnly = true without a transaction, and writes pass isReadOnly = false inside a
 * transaction. The two observe methods use createFlow instead, which re-runs the query whenever
 * the contacts table is invalidated. Every query prepares a statement, binds arguments by 1-based
 * index, finds result columns by name and builds a ContactEntity per row, turning 0/1 integers
 * into Booleans and SQL NULL into Kotlin null. The statement is closed in a finally block. The
 * only shared state is the database handle and the upsert adapter, both fixed in init.
 */
package app.syretec.pip.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Each method opens its own statement on a connection supplied by the database, so an instance
 * holds no per-call state beyond the two fields set in init.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class ContactDao_Impl(
  __db: RoomDatabase,
) : ContactDao {
  /**
   * The database that every query and write in this class runs against; it is assigned once in
   * init and never replaced.
   */
  private val __db: RoomDatabase

  /**
   * Pairs an insert adapter with an update adapter for whole-row upserts: Room's upsert tries the
   * INSERT first and runs the UPDATE when the insert fails on a uniqueness conflict.
   */
  private val __upsertAdapterOfContactEntity: EntityUpsertAdapter<ContactEntity>
  init {
    this.__db = __db
    // The column list fixes the bind positions used below: uid is 1 and avatarEmoji is 9.
    // Reordering either the list or the binds without the other would put values into the wrong
    // columns.
    this.__upsertAdapterOfContactEntity = EntityUpsertAdapter<ContactEntity>(object : EntityInsertAdapter<ContactEntity>() {
        protected override fun createQuery(): String = "INSERT INTO `contacts` (`uid`,`handle`,`name`,`identityKey`,`verified`,`blocked`,`identityChanged`,`avatarPath`,`avatarEmoji`) VALUES (?,?,?,?,?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: ContactEntity) {
          // uid, handle and name are non-null in the entity, so they are bound as text with no
          // null check.
          statement.bindText(1, entity.uid)
          statement.bindText(2, entity.handle)
          statement.bindText(3, entity.name)
          // Nullable text fields are bound as SQL NULL when absent, so a missing identity key is
          // stored as NULL rather than as text.
          val _tmpIdentityKey: String? = entity.identityKey
          if (_tmpIdentityKey == null) {
            statement.bindNull(4)
          } else {
            statement.bindText(4, _tmpIdentityKey)
          }
          // Booleans are stored as integers 1 or 0. For example, verified = true binds 1 at
          // position 5, and blocked = false binds 0 at position 6.
          val _tmp: Int = if (entity.verified) 1 else 0
          statement.bindLong(5, _tmp.toLong())
          val _tmp_1: Int = if (entity.blocked) 1 else 0
          statement.bindLong(6, _tmp_1.toLong())
          val _tmp_2: Int = if (entity.identityChanged) 1 else 0
          statement.bindLong(7, _tmp_2.toLong())
          val _tmpAvatarPath: String? = entity.avatarPath
          if (_tmpAvatarPath == null) {
            statement.bindNull(8)
          } else {
            statement.bindText(8, _tmpAvatarPath)
          }
          val _tmpAvatarEmoji: String? = entity.avatarEmoji
          if (_tmpAvatarEmoji == null) {
            statement.bindNull(9)
          } else {
            statement.bindText(9, _tmpAvatarEmoji)
          }
        }
      }, object : EntityDeleteOrUpdateAdapter<ContactEntity>() {
        // The update rewrites all nine columns of the row whose uid equals the tenth parameter, so
        // any field the caller leaves null overwrites the stored value.
        protected override fun createQuery(): String = "UPDATE `contacts` SET `uid` = ?,`handle` = ?,`name` = ?,`identityKey` = ?,`verified` = ?,`blocked` = ?,`identityChanged` = ?,`avatarPath` = ?,`avatarEmoji` = ? WHERE `uid` = ?"

        // Positions 1 to 9 mirror the insert binding above so that both halves of the upsert write
        // the same row shape.
        protected override fun bind(statement: SQLiteStatement, entity: ContactEntity) {
          statement.bindText(1, entity.uid)
          statement.bindText(2, entity.handle)
          statement.bindText(3, entity.name)
          val _tmpIdentityKey: String? = entity.identityKey
          if (_tmpIdentityKey == null) {
            statement.bindNull(4)
          } else {
            statement.bindText(4, _tmpIdentityKey)
          }
          val _tmp: Int = if (entity.verified) 1 else 0
          statement.bindLong(5, _tmp.toLong())
          val _tmp_1: Int = if (entity.blocked) 1 else 0
          statement.bindLong(6, _tmp_1.toLong())
          val _tmp_2: Int = if (entity.identityChanged) 1 else 0
          statement.bindLong(7, _tmp_2.toLong())
          val _tmpAvatarPath: String? = entity.avatarPath
          if (_tmpAvatarPath == null) {
            statement.bindNull(8)
          } else {
            statement.bindText(8, _tmpAvatarPath)
          }
          val _tmpAvatarEmoji: String? = entity.avatarEmoji
          if (_tmpAvatarEmoji == null) {
            statement.bindNull(9)
          } else {
            statement.bindText(9, _tmpAvatarEmoji)
          }
          // uid is bound a second time as the WHERE key. Because position 1 receives the same
          // value, an upsert never changes a row's uid.
          statement.bindText(10, entity.uid)
        }
      })
  }

  /**
   * Replaces the whole row in one write transaction. For example, upserting an entity whose
   * avatarPath is null clears any path stored earlier.
   */
  public override suspend fun upsert(c: ContactEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfContactEntity.upsert(_connection, c)
  }

  /**
   * Returns the contact whose uid matches, or null when no row matches. The read is read-only and
   * runs outside a transaction.
   */
  public override suspend fun get(uid: String): ContactEntity? {
    val _sql: String = "SELECT * FROM contacts WHERE uid = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Arguments are numbered from 1; this query has only one placeholder.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, uid)
        // Columns are looked up by name because SELECT * does not fix their order here. A missing
        // column throws before any row is read.
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfHandle: Int = getColumnIndexOrThrow(_stmt, "handle")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIdentityKey: Int = getColumnIndexOrThrow(_stmt, "identityKey")
        val _columnIndexOfVerified: Int = getColumnIndexOrThrow(_stmt, "verified")
        val _columnIndexOfBlocked: Int = getColumnIndexOrThrow(_stmt, "blocked")
        val _columnIndexOfIdentityChanged: Int = getColumnIndexOrThrow(_stmt, "identityChanged")
        val _columnIndexOfAvatarPath: Int = getColumnIndexOrThrow(_stmt, "avatarPath")
        val _columnIndexOfAvatarEmoji: Int = getColumnIndexOrThrow(_stmt, "avatarEmoji")
        val _result: ContactEntity?
        if (_stmt.step()) {
          val _tmpUid: String
          // These three columns are read without a NULL check because the entity declares them
          // non-null.
          _tmpUid = _stmt.getText(_columnIndexOfUid)
          val _tmpHandle: String
          _tmpHandle = _stmt.getText(_columnIndexOfHandle)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpIdentityKey: String?
          if (_stmt.isNull(_columnIndexOfIdentityKey)) {
            _tmpIdentityKey = null
          } else {
            _tmpIdentityKey = _stmt.getText(_columnIndexOfIdentityKey)
          }
          val _tmpVerified: Boolean
          val _tmp: Int
          // Any nonzero integer decodes to true. For example, a stored 1 gives verified = true and
          // a stored 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfVerified).toInt()
          _tmpVerified = _tmp != 0
          val _tmpBlocked: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfBlocked).toInt()
          _tmpBlocked = _tmp_1 != 0
          val _tmpIdentityChanged: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIdentityChanged).toInt()
          _tmpIdentityChanged = _tmp_2 != 0
          val _tmpAvatarPath: String?
          if (_stmt.isNull(_columnIndexOfAvatarPath)) {
            _tmpAvatarPath = null
          } else {
            _tmpAvatarPath = _stmt.getText(_columnIndexOfAvatarPath)
          }
          val _tmpAvatarEmoji: String?
          if (_stmt.isNull(_columnIndexOfAvatarEmoji)) {
            _tmpAvatarEmoji = null
          } else {
            _tmpAvatarEmoji = _stmt.getText(_columnIndexOfAvatarEmoji)
          }
          // Arguments are passed by position, so this order must match ContactEntity's constructor
          // parameters.
          _result = ContactEntity(_tmpUid,_tmpHandle,_tmpName,_tmpIdentityKey,_tmpVerified,_tmpBlocked,_tmpIdentityChanged,_tmpAvatarPath,_tmpAvatarEmoji)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Emits the matching contact, or null, each time the contacts table changes. The query runs
   * without a transaction.
   */
  public override fun observe(uid: String): Flow<ContactEntity?> {
    val _sql: String = "SELECT * FROM contacts WHERE uid = ?"
    return createFlow(__db, false, arrayOf("contacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, uid)
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfHandle: Int = getColumnIndexOrThrow(_stmt, "handle")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIdentityKey: Int = getColumnIndexOrThrow(_stmt, "identityKey")
        val _columnIndexOfVerified: Int = getColumnIndexOrThrow(_stmt, "verified")
        val _columnIndexOfBlocked: Int = getColumnIndexOrThrow(_stmt, "blocked")
        val _columnIndexOfIdentityChanged: Int = getColumnIndexOrThrow(_stmt, "identityChanged")
        val _columnIndexOfAvatarPath: Int = getColumnIndexOrThrow(_stmt, "avatarPath")
        val _columnIndexOfAvatarEmoji: Int = getColumnIndexOrThrow(_stmt, "avatarEmoji")
        val _result: ContactEntity?
        if (_stmt.step()) {
          val _tmpUid: String
          _tmpUid = _stmt.getText(_columnIndexOfUid)
          val _tmpHandle: String
          _tmpHandle = _stmt.getText(_columnIndexOfHandle)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpIdentityKey: String?
          if (_stmt.isNull(_columnIndexOfIdentityKey)) {
            _tmpIdentityKey = null
          } else {
            _tmpIdentityKey = _stmt.getText(_columnIndexOfIdentityKey)
          }
          val _tmpVerified: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVerified).toInt()
          _tmpVerified = _tmp != 0
          val _tmpBlocked: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfBlocked).toInt()
          _tmpBlocked = _tmp_1 != 0
          val _tmpIdentityChanged: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIdentityChanged).toInt()
          _tmpIdentityChanged = _tmp_2 != 0
          val _tmpAvatarPath: String?
          if (_stmt.isNull(_columnIndexOfAvatarPath)) {
            _tmpAvatarPath = null
          } else {
            _tmpAvatarPath = _stmt.getText(_columnIndexOfAvatarPath)
          }
          val _tmpAvatarEmoji: String?
          if (_stmt.isNull(_columnIndexOfAvatarEmoji)) {
            _tmpAvatarEmoji = null
          } else {
            _tmpAvatarEmoji = _stmt.getText(_columnIndexOfAvatarEmoji)
          }
          _result = ContactEntity(_tmpUid,_tmpHandle,_tmpName,_tmpIdentityKey,_tmpVerified,_tmpBlocked,_tmpIdentityChanged,_tmpAvatarPath,_tmpAvatarEmoji)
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
   * Looks up a contact by handle using the same row mapping as get. The query has no ORDER BY, so
   * if several rows share a handle, the one returned is whichever SQLite steps to first.
   */
  public override suspend fun byHandle(handle: String): ContactEntity? {
    val _sql: String = "SELECT * FROM contacts WHERE handle = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The handle is bound as a parameter, so its text is matched literally and never spliced
        // into the SQL.
        _stmt.bindText(_argIndex, handle)
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfHandle: Int = getColumnIndexOrThrow(_stmt, "handle")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIdentityKey: Int = getColumnIndexOrThrow(_stmt, "identityKey")
        val _columnIndexOfVerified: Int = getColumnIndexOrThrow(_stmt, "verified")
        val _columnIndexOfBlocked: Int = getColumnIndexOrThrow(_stmt, "blocked")
        val _columnIndexOfIdentityChanged: Int = getColumnIndexOrThrow(_stmt, "identityChanged")
        val _columnIndexOfAvatarPath: Int = getColumnIndexOrThrow(_stmt, "avatarPath")
        val _columnIndexOfAvatarEmoji: Int = getColumnIndexOrThrow(_stmt, "avatarEmoji")
        val _result: ContactEntity?
        if (_stmt.step()) {
          val _tmpUid: String
          _tmpUid = _stmt.getText(_columnIndexOfUid)
          val _tmpHandle: String
          _tmpHandle = _stmt.getText(_columnIndexOfHandle)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpIdentityKey: String?
          if (_stmt.isNull(_columnIndexOfIdentityKey)) {
            _tmpIdentityKey = null
          } else {
            _tmpIdentityKey = _stmt.getText(_columnIndexOfIdentityKey)
          }
          val _tmpVerified: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVerified).toInt()
          _tmpVerified = _tmp != 0
          val _tmpBlocked: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfBlocked).toInt()
          _tmpBlocked = _tmp_1 != 0
          val _tmpIdentityChanged: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIdentityChanged).toInt()
          _tmpIdentityChanged = _tmp_2 != 0
          val _tmpAvatarPath: String?
          if (_stmt.isNull(_columnIndexOfAvatarPath)) {
            _tmpAvatarPath = null
          } else {
            _tmpAvatarPath = _stmt.getText(_columnIndexOfAvatarPath)
          }
          val _tmpAvatarEmoji: String?
          if (_stmt.isNull(_columnIndexOfAvatarEmoji)) {
            _tmpAvatarEmoji = null
          } else {
            _tmpAvatarEmoji = _stmt.getText(_columnIndexOfAvatarEmoji)
          }
          _result = ContactEntity(_tmpUid,_tmpHandle,_tmpName,_tmpIdentityKey,_tmpVerified,_tmpBlocked,_tmpIdentityChanged,_tmpAvatarPath,_tmpAvatarEmoji)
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
   * Emits every contact sorted by name and re-emits whenever the contacts table is invalidated. An
   * empty table emits an empty list, not null.
   */
  public override fun observeAll(): Flow<List<ContactEntity>> {
    val _sql: String = "SELECT * FROM contacts ORDER BY name"
    return createFlow(__db, false, arrayOf("contacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfHandle: Int = getColumnIndexOrThrow(_stmt, "handle")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIdentityKey: Int = getColumnIndexOrThrow(_stmt, "identityKey")
        val _columnIndexOfVerified: Int = getColumnIndexOrThrow(_stmt, "verified")
        val _columnIndexOfBlocked: Int = getColumnIndexOrThrow(_stmt, "blocked")
        val _columnIndexOfIdentityChanged: Int = getColumnIndexOrThrow(_stmt, "identityChanged")
        val _columnIndexOfAvatarPath: Int = getColumnIndexOrThrow(_stmt, "avatarPath")
        val _columnIndexOfAvatarEmoji: Int = getColumnIndexOrThrow(_stmt, "avatarEmoji")
        val _result: MutableList<ContactEntity> = mutableListOf()
        // Unlike the single-row lookups, this loop steps through every row and appends each mapped
        // entity in query order.
        while (_stmt.step()) {
          val _item: ContactEntity
          val _tmpUid: String
          _tmpUid = _stmt.getText(_columnIndexOfUid)
          val _tmpHandle: String
          _tmpHandle = _stmt.getText(_columnIndexOfHandle)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpIdentityKey: String?
          if (_stmt.isNull(_columnIndexOfIdentityKey)) {
            _tmpIdentityKey = null
          } else {
            _tmpIdentityKey = _stmt.getText(_columnIndexOfIdentityKey)
          }
          val _tmpVerified: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVerified).toInt()
          _tmpVerified = _tmp != 0
          val _tmpBlocked: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfBlocked).toInt()
          _tmpBlocked = _tmp_1 != 0
          val _tmpIdentityChanged: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIdentityChanged).toInt()
          _tmpIdentityChanged = _tmp_2 != 0
          val _tmpAvatarPath: String?
          if (_stmt.isNull(_columnIndexOfAvatarPath)) {
            _tmpAvatarPath = null
          } else {
            _tmpAvatarPath = _stmt.getText(_columnIndexOfAvatarPath)
          }
          val _tmpAvatarEmoji: String?
          if (_stmt.isNull(_columnIndexOfAvatarEmoji)) {
            _tmpAvatarEmoji = null
          } else {
            _tmpAvatarEmoji = _stmt.getText(_columnIndexOfAvatarEmoji)
          }
          _item = ContactEntity(_tmpUid,_tmpHandle,_tmpName,_tmpIdentityKey,_tmpVerified,_tmpBlocked,_tmpIdentityChanged,_tmpAvatarPath,_tmpAvatarEmoji)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches every contact whose uid is in the given list. The result follows SQLite's row order,
   * not the order of uids, and a uid listed twice still returns its row only once.
   */
  public override suspend fun many(uids: List<String>): List<ContactEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM contacts WHERE uid IN (")
    val _inputSize: Int = uids.size
    // Adds one placeholder per input uid; for example, three uids produce "IN (?,?,?)". The SQL
    // text is built before the transaction starts.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Binds the uids in list order to positions 1 through n. The count must equal the number
        // of placeholders appended above, so the list must not change between building the SQL and
        // binding it.
        for (_item in uids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfHandle: Int = getColumnIndexOrThrow(_stmt, "handle")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIdentityKey: Int = getColumnIndexOrThrow(_stmt, "identityKey")
        val _columnIndexOfVerified: Int = getColumnIndexOrThrow(_stmt, "verified")
        val _columnIndexOfBlocked: Int = getColumnIndexOrThrow(_stmt, "blocked")
        val _columnIndexOfIdentityChanged: Int = getColumnIndexOrThrow(_stmt, "identityChanged")
        val _columnIndexOfAvatarPath: Int = getColumnIndexOrThrow(_stmt, "avatarPath")
        val _columnIndexOfAvatarEmoji: Int = getColumnIndexOrThrow(_stmt, "avatarEmoji")
        val _result: MutableList<ContactEntity> = mutableListOf()
        while (_stmt.step()) {
          // The name differs from the loop variable over uids above so the two do not clash in
          // scope.
          val _item_1: ContactEntity
          val _tmpUid: String
          _tmpUid = _stmt.getText(_columnIndexOfUid)
          val _tmpHandle: String
          _tmpHandle = _stmt.getText(_columnIndexOfHandle)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpIdentityKey: String?
          if (_stmt.isNull(_columnIndexOfIdentityKey)) {
            _tmpIdentityKey = null
          } else {
            _tmpIdentityKey = _stmt.getText(_columnIndexOfIdentityKey)
          }
          val _tmpVerified: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVerified).toInt()
          _tmpVerified = _tmp != 0
          val _tmpBlocked: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfBlocked).toInt()
          _tmpBlocked = _tmp_1 != 0
          val _tmpIdentityChanged: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIdentityChanged).toInt()
          _tmpIdentityChanged = _tmp_2 != 0
          val _tmpAvatarPath: String?
          if (_stmt.isNull(_columnIndexOfAvatarPath)) {
            _tmpAvatarPath = null
          } else {
            _tmpAvatarPath = _stmt.getText(_columnIndexOfAvatarPath)
          }
          val _tmpAvatarEmoji: String?
          if (_stmt.isNull(_columnIndexOfAvatarEmoji)) {
            _tmpAvatarEmoji = null
          } else {
            _tmpAvatarEmoji = _stmt.getText(_columnIndexOfAvatarEmoji)
          }
          _item_1 = ContactEntity(_tmpUid,_tmpHandle,_tmpName,_tmpIdentityKey,_tmpVerified,_tmpBlocked,_tmpIdentityChanged,_tmpAvatarPath,_tmpAvatarEmoji)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the uid of every contact in no guaranteed order, or an empty list when the table is
   * empty.
   */
  public override suspend fun allUids(): List<String> {
    val _sql: String = "SELECT uid FROM contacts"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // uid is the only selected column, so it is read at index 0 instead of being looked up
          // by name.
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
   * Sets only the blocked flag, stored as 1 or 0. If no row has this uid, the update changes
   * nothing and raises no error.
   */
  public override suspend fun setBlocked(uid: String, blocked: Boolean): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE contacts SET blocked = ? WHERE uid = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      val _tmp: Int = if (blocked) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      // The bind positions follow the placeholder order in the SQL: the flag first, then the uid.
      _argIndex = 2
      _stmt.bindText(_argIndex, uid)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Stores the verified flag and always clears identityChanged in the same statement. For example,
   * setVerified(uid, false) still resets a pending identity-change flag to 0.
   */
  public override suspend fun setVerified(uid: String, v: Boolean): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE contacts SET verified = ?, identityChanged = 0 WHERE uid = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      val _tmp: Int = if (v) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, uid)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Stores a new identity key with its changed flag and always resets verified to 0. For example,
   * setIdentity(uid, key, true) leaves the row with identityChanged = 1 and verified = 0 until
   * setVerified is called again.
   */
  public override suspend fun setIdentity(
    uid: String,
    key: String,
    changed: Boolean,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE contacts SET identityKey = ?, identityChanged = ?, verified = 0 WHERE uid = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      // The key parameter is non-null, so this method can never clear the stored identity key.
      _stmt.bindText(_argIndex, key)
      _argIndex = 2
      val _tmp: Int = if (changed) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 3
      _stmt.bindText(_argIndex, uid)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Overwrites both avatar columns together; passing null for one of them clears it. For example,
   * setAvatar(uid, null, emoji) removes any stored path and keeps only the emoji.
   */
  public override suspend fun setAvatar(
    uid: String,
    path: String?,
    emoji: String?,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE contacts SET avatarPath = ?, avatarEmoji = ? WHERE uid = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      // Each nullable avatar argument is bound as SQL NULL when absent, matching how the upsert
      // adapter stores them.
      if (path == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, path)
      }
      _argIndex = 2
      if (emoji == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, emoji)
      }
      _argIndex = 3
      _stmt.bindText(_argIndex, uid)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Exposes the type converters this DAO needs, which is none: every column is stored as text or
   * as a 0/1 integer and is mapped inline above.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
