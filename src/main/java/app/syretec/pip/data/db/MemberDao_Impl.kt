package app.syretec.pip.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class MemberDao_Impl(
  __db: RoomDatabase,
) : MemberDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfMemberEntity: EntityUpsertAdapter<MemberEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfMemberEntity = EntityUpsertAdapter<MemberEntity>(object : EntityInsertAdapter<MemberEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `members` (`convId`,`uid`,`role`,`joinedAt`,`needsSenderKey`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MemberEntity) {
        statement.bindText(1, entity.convId)
        statement.bindText(2, entity.uid)
        statement.bindText(3, entity.role)
        statement.bindLong(4, entity.joinedAt)
        val _tmp: Int = if (entity.needsSenderKey) 1 else 0
        statement.bindLong(5, _tmp.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<MemberEntity>() {
      protected override fun createQuery(): String = "UPDATE `members` SET `convId` = ?,`uid` = ?,`role` = ?,`joinedAt` = ?,`needsSenderKey` = ? WHERE `convId` = ? AND `uid` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: MemberEntity) {
        statement.bindText(1, entity.convId)
        statement.bindText(2, entity.uid)
        statement.bindText(3, entity.role)
        statement.bindLong(4, entity.joinedAt)
        val _tmp: Int = if (entity.needsSenderKey) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindText(6, entity.convId)
        statement.bindText(7, entity.uid)
      }
    })
  }

  public override suspend fun upsert(m: MemberEntity): Unit = performSuspending(__db, false, true)
      { _connection ->
    __upsertAdapterOfMemberEntity.upsert(_connection, m)
  }

  public override suspend fun upsertAll(m: List<MemberEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __upsertAdapterOfMemberEntity.upsert(_connection, m)
  }

  public override suspend fun members(convId: String): List<MemberEntity> {
    val _sql: String = "SELECT * FROM members WHERE convId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, convId)
        val _columnIndexOfConvId: Int = getColumnIndexOrThrow(_stmt, "convId")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfJoinedAt: Int = getColumnIndexOrThrow(_stmt, "joinedAt")
        val _columnIndexOfNeedsSenderKey: Int = getColumnIndexOrThrow(_stmt, "needsSenderKey")
        val _result: MutableList<MemberEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemberEntity
          val _tmpConvId: String
          _tmpConvId = _stmt.getText(_columnIndexOfConvId)
          val _tmpUid: String
          _tmpUid = _stmt.getText(_columnIndexOfUid)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpJoinedAt: Long
          _tmpJoinedAt = _stmt.getLong(_columnIndexOfJoinedAt)
          val _tmpNeedsSenderKey: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfNeedsSenderKey).toInt()
          _tmpNeedsSenderKey = _tmp != 0
          _item = MemberEntity(_tmpConvId,_tmpUid,_tmpRole,_tmpJoinedAt,_tmpNeedsSenderKey)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeAllMembers(): Flow<List<MemberEntity>> {
    val _sql: String = "SELECT * FROM members"
    return createFlow(__db, false, arrayOf("members")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfConvId: Int = getColumnIndexOrThrow(_stmt, "convId")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfJoinedAt: Int = getColumnIndexOrThrow(_stmt, "joinedAt")
        val _columnIndexOfNeedsSenderKey: Int = getColumnIndexOrThrow(_stmt, "needsSenderKey")
        val _result: MutableList<MemberEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemberEntity
          val _tmpConvId: String
          _tmpConvId = _stmt.getText(_columnIndexOfConvId)
          val _tmpUid: String
          _tmpUid = _stmt.getText(_columnIndexOfUid)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpJoinedAt: Long
          _tmpJoinedAt = _stmt.getLong(_columnIndexOfJoinedAt)
          val _tmpNeedsSenderKey: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfNeedsSenderKey).toInt()
          _tmpNeedsSenderKey = _tmp != 0
          _item = MemberEntity(_tmpConvId,_tmpUid,_tmpRole,_tmpJoinedAt,_tmpNeedsSenderKey)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeContacts(convId: String): Flow<List<ContactEntity>> {
    val _sql: String =
        "SELECT c.* FROM contacts c JOIN members m ON m.uid = c.uid WHERE m.convId = ?"
    return createFlow(__db, false, arrayOf("contacts", "members")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, convId)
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
          _item =
              ContactEntity(_tmpUid,_tmpHandle,_tmpName,_tmpIdentityKey,_tmpVerified,_tmpBlocked,_tmpIdentityChanged,_tmpAvatarPath,_tmpAvatarEmoji)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun contacts(convId: String): List<ContactEntity> {
    val _sql: String =
        "SELECT c.* FROM contacts c JOIN members m ON m.uid = c.uid WHERE m.convId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, convId)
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
          _item =
              ContactEntity(_tmpUid,_tmpHandle,_tmpName,_tmpIdentityKey,_tmpVerified,_tmpBlocked,_tmpIdentityChanged,_tmpAvatarPath,_tmpAvatarEmoji)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun convsOf(uid: String): List<String> {
    val _sql: String = "SELECT convId FROM members WHERE uid = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uid)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun remove(convId: String, uid: String): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "DELETE FROM members WHERE convId = ? AND uid = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, convId)
      _argIndex = 2
      _stmt.bindText(_argIndex, uid)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun removeAll(convId: String): Unit = performSuspending(__db, false, true)
      { _connection ->
    val _sql: String = "DELETE FROM members WHERE convId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, convId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun setAllNeedSenderKey(convId: String, needs: Boolean): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE members SET needsSenderKey = ? WHERE convId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (needs) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, convId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun senderKeySent(convId: String, uid: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE members SET needsSenderKey = 0 WHERE convId = ? AND uid = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, convId)
      _argIndex = 2
      _stmt.bindText(_argIndex, uid)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun needSenderKeyAgain(uid: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "UPDATE members SET needsSenderKey = 1 WHERE uid = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, uid)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
