package app.syretec.pip.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * The underscore-prefixed locals, unchecked casts and redundant projections used throughout would
 * otherwise each raise a warning.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
class ConversationDao_Impl(
  __db: RoomDatabase,
) : ConversationDao {
  private val __db: RoomDatabase

  /**
   * One Converters instance serves both directions: ConvType to text when binding, and text back
   * to ConvType when reading.
   */
  private val __converters: Converters = Converters()

  private val __updateAdapterOfConversationEntity: EntityDeleteOrUpdateAdapter<ConversationEntity>

  private val __upsertAdapterOfConversationEntity: EntityUpsertAdapter<ConversationEntity>
  init {
    this.__db = __db
    // This is a full-row update keyed on id. OR ABORT makes a constraint violation fail the
    // statement and undo its changes, rather than replacing or ignoring. A row with no matching id
    // is left untouched and no error is raised.
    this.__updateAdapterOfConversationEntity = object : EntityDeleteOrUpdateAdapter<ConversationEntity>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `conversations` SET `id` = ?,`type` = ?,`title` = ?,`peerUid` = ?,`distributionId` = ?,`createdAt` = ?,`lastAt` = ?,`lastPreview` = ?,`lastSenderUid` = ?,`unread` = ?,`muted` = ?,`pinned` = ?,`hidden` = ?,`archived` = ?,`disappearSeconds` = ?,`myRole` = ?,`draft` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ConversationEntity) {
        statement.bindText(1, entity.id)
        // Parameter numbers follow the column order in the query text. Adding or moving a column
        // means renumbering every bind after it.
        val _tmp: String = __converters.convType(entity.type)
        statement.bindText(2, _tmp)
        statement.bindText(3, entity.title)
        val _tmpPeerUid: String? = entity.peerUid
        // Only peerUid, distributionId and lastSenderUid may be null. These get an explicit NULL,
        // while every other column is bound directly.
        if (_tmpPeerUid == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpPeerUid)
        }
        val _tmpDistributionId: String? = entity.distributionId
        if (_tmpDistributionId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpDistributionId)
        }
        statement.bindLong(6, entity.createdAt)
        statement.bindLong(7, entity.lastAt)
        statement.bindText(8, entity.lastPreview)
        val _tmpLastSenderUid: String? = entity.lastSenderUid
        if (_tmpLastSenderUid == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpLastSenderUid)
        }
        statement.bindLong(10, entity.unread.toLong())
        // Booleans are stored as 1 for true and 0 for false. The queries below filter on those
        // exact values (hidden = 0, archived = 1).
        val _tmp_1: Int = if (entity.muted) 1 else 0
        statement.bindLong(11, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.pinned) 1 else 0
        statement.bindLong(12, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.hidden) 1 else 0
        statement.bindLong(13, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.archived) 1 else 0
        statement.bindLong(14, _tmp_4.toLong())
        statement.bindLong(15, entity.disappearSeconds.toLong())
        statement.bindText(16, entity.myRole)
        statement.bindText(17, entity.draft)
        // Parameter 18 is the WHERE key and repeats entity.id. The SET id = ? at parameter 1
        // therefore rewrites the same value, so an update can never move a row to a new key.
        statement.bindText(18, entity.id)
      }
    }
    // Upsert tries the INSERT first. If it fails on a unique or primary-key conflict, such as an
    // existing id, it runs the UPDATE below with the same entity. Any other error propagates.
    // Because the WHERE clause is on id, the fallback only helps when the clash is on id.
    this.__upsertAdapterOfConversationEntity = EntityUpsertAdapter<ConversationEntity>(object : EntityInsertAdapter<ConversationEntity>() {
      // This is a plain INSERT with no conflict clause, so a duplicate id raises the constraint
      // error that the upsert relies on to switch to updating.
      protected override fun createQuery(): String = "INSERT INTO `conversations` (`id`,`type`,`title`,`peerUid`,`distributionId`,`createdAt`,`lastAt`,`lastPreview`,`lastSenderUid`,`unread`,`muted`,`pinned`,`hidden`,`archived`,`disappearSeconds`,`myRole`,`draft`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ConversationEntity) {
        statement.bindText(1, entity.id)
        val _tmp: String = __converters.convType(entity.type)
        statement.bindText(2, _tmp)
        statement.bindText(3, entity.title)
        val _tmpPeerUid: String? = entity.peerUid
        if (_tmpPeerUid == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpPeerUid)
        }
        val _tmpDistributionId: String? = entity.distributionId
        if (_tmpDistributionId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpDistributionId)
        }
        statement.bindLong(6, entity.createdAt)
        statement.bindLong(7, entity.lastAt)
        statement.bindText(8, entity.lastPreview)
        val _tmpLastSenderUid: String? = entity.lastSenderUid
        if (_tmpLastSenderUid == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpLastSenderUid)
        }
        statement.bindLong(10, entity.unread.toLong())
        val _tmp_1: Int = if (entity.muted) 1 else 0
        statement.bindLong(11, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.pinned) 1 else 0
        statement.bindLong(12, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.hidden) 1 else 0
        statement.bindLong(13, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.archived) 1 else 0
        statement.bindLong(14, _tmp_4.toLong())
        statement.bindLong(15, entity.disappearSeconds.toLong())
        statement.bindText(16, entity.myRole)
        statement.bindText(17, entity.draft)
      }
    }, object : EntityDeleteOrUpdateAdapter<ConversationEntity>() {
      // This fallback has no OR clause. SQLite's default conflict action is ABORT, so both updates
      // react to constraint violations the same way.
      protected override fun createQuery(): String = "UPDATE `conversations` SET `id` = ?,`type` = ?,`title` = ?,`peerUid` = ?,`distributionId` = ?,`createdAt` = ?,`lastAt` = ?,`lastPreview` = ?,`lastSenderUid` = ?,`unread` = ?,`muted` = ?,`pinned` = ?,`hidden` = ?,`archived` = ?,`disappearSeconds` = ?,`myRole` = ?,`draft` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ConversationEntity) {
        statement.bindText(1, entity.id)
        val _tmp: String = __converters.convType(entity.type)
        statement.bindText(2, _tmp)
        statement.bindText(3, entity.title)
        val _tmpPeerUid: String? = entity.peerUid
        if (_tmpPeerUid == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpPeerUid)
        }
        val _tmpDistributionId: String? = entity.distributionId
        if (_tmpDistributionId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpDistributionId)
        }
        statement.bindLong(6, entity.createdAt)
        statement.bindLong(7, entity.lastAt)
        statement.bindText(8, entity.lastPreview)
        val _tmpLastSenderUid: String? = entity.lastSenderUid
        if (_tmpLastSenderUid == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpLastSenderUid)
        }
        statement.bindLong(10, entity.unread.toLong())
        val _tmp_1: Int = if (entity.muted) 1 else 0
        statement.bindLong(11, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.pinned) 1 else 0
        statement.bindLong(12, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.hidden) 1 else 0
        statement.bindLong(13, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.archived) 1 else 0
        statement.bindLong(14, _tmp_4.toLong())
        statement.bindLong(15, entity.disappearSeconds.toLong())
        statement.bindText(16, entity.myRole)
        statement.bindText(17, entity.draft)
        statement.bindText(18, entity.id)
      }
    })
  }

  /**
   * This runs as a write inside a transaction. The number of changed rows is discarded, so the
   * caller cannot tell when the id matched nothing.
   */
  public override suspend fun update(c: ConversationEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfConversationEntity.handle(_connection, c)
  }

  /**
   * The insert and any fallback update run inside one transaction, so they commit or fail
   * together.
   */
  public override suspend fun upsert(c: ConversationEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfConversationEntity.upsert(_connection, c)
  }

  /**
   * This is the main list. It leaves out hidden and archived rows, puts pinned rows first, and
   * orders by newest lastAt within each group. Example: pinned at 100, unpinned at 300 and pinned
   * at 200 come out as pinned 200, pinned 100, unpinned 300.
   */
  public override fun observeAll(): Flow<List<ConversationEntity>> {
    val _sql: String = "SELECT * FROM conversations WHERE hidden = 0 AND archived = 0 ORDER BY pinned DESC, lastAt DESC"
    // The flow re-runs the whole query after any write to conversations, not only writes to rows
    // that pass the filter, and emits a freshly built list. An empty result emits an empty list,
    // not null.
    return createFlow(__db, false, arrayOf("conversations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are looked up by name once per run rather than per row, so SELECT * works
        // whatever the table's column order is. A column missing from the table makes the lookup
        // throw.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPeerUid: Int = getColumnIndexOrThrow(_stmt, "peerUid")
        val _columnIndexOfDistributionId: Int = getColumnIndexOrThrow(_stmt, "distributionId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastAt: Int = getColumnIndexOrThrow(_stmt, "lastAt")
        val _columnIndexOfLastPreview: Int = getColumnIndexOrThrow(_stmt, "lastPreview")
        val _columnIndexOfLastSenderUid: Int = getColumnIndexOrThrow(_stmt, "lastSenderUid")
        val _columnIndexOfUnread: Int = getColumnIndexOrThrow(_stmt, "unread")
        val _columnIndexOfMuted: Int = getColumnIndexOrThrow(_stmt, "muted")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfDisappearSeconds: Int = getColumnIndexOrThrow(_stmt, "disappearSeconds")
        val _columnIndexOfMyRole: Int = getColumnIndexOrThrow(_stmt, "myRole")
        val _columnIndexOfDraft: Int = getColumnIndexOrThrow(_stmt, "draft")
        val _result: MutableList<ConversationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ConversationEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmp: String
          // The type is read as text and mapped back through the same converter used when binding.
          _tmp = _stmt.getText(_columnIndexOfType)
          val _tmpType: ConvType
          _tmpType = __converters.convType(_tmp)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPeerUid: String?
          if (_stmt.isNull(_columnIndexOfPeerUid)) {
            _tmpPeerUid = null
          } else {
            _tmpPeerUid = _stmt.getText(_columnIndexOfPeerUid)
          }
          val _tmpDistributionId: String?
          if (_stmt.isNull(_columnIndexOfDistributionId)) {
            _tmpDistributionId = null
          } else {
            _tmpDistributionId = _stmt.getText(_columnIndexOfDistributionId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastAt: Long
          _tmpLastAt = _stmt.getLong(_columnIndexOfLastAt)
          val _tmpLastPreview: String
          _tmpLastPreview = _stmt.getText(_columnIndexOfLastPreview)
          val _tmpLastSenderUid: String?
          if (_stmt.isNull(_columnIndexOfLastSenderUid)) {
            _tmpLastSenderUid = null
          } else {
            _tmpLastSenderUid = _stmt.getText(_columnIndexOfLastSenderUid)
          }
          val _tmpUnread: Int
          // The value is stored as a 64-bit integer and narrowed with toInt, which keeps only the
          // low 32 bits if it exceeds the Int range.
          _tmpUnread = _stmt.getLong(_columnIndexOfUnread).toInt()
          val _tmpMuted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfMuted).toInt()
          // Any non-zero value reads as true, not only 1.
          _tmpMuted = _tmp_1 != 0
          val _tmpPinned: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfPinned).toInt()
          _tmpPinned = _tmp_2 != 0
          val _tmpHidden: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfHidden).toInt()
          _tmpHidden = _tmp_3 != 0
          val _tmpArchived: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp_4 != 0
          val _tmpDisappearSeconds: Int
          _tmpDisappearSeconds = _stmt.getLong(_columnIndexOfDisappearSeconds).toInt()
          val _tmpMyRole: String
          _tmpMyRole = _stmt.getText(_columnIndexOfMyRole)
          val _tmpDraft: String
          _tmpDraft = _stmt.getText(_columnIndexOfDraft)
          // The arguments are positional and must follow the ConversationEntity constructor order
          // exactly.
          _item = ConversationEntity(_tmpId,_tmpType,_tmpTitle,_tmpPeerUid,_tmpDistributionId,_tmpCreatedAt,_tmpLastAt,_tmpLastPreview,_tmpLastSenderUid,_tmpUnread,_tmpMuted,_tmpPinned,_tmpHidden,_tmpArchived,_tmpDisappearSeconds,_tmpMyRole,_tmpDraft)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or a read throws.
        _stmt.close()
      }
    }
  }

  /**
   * The archive view shows only archived rows that are not hidden. Pinned has no effect on order
   * here; rows are ordered by lastAt only, newest first.
   */
  public override fun observeArchived(): Flow<List<ConversationEntity>> {
    val _sql: String = "SELECT * FROM conversations WHERE hidden = 0 AND archived = 1 ORDER BY lastAt DESC"
    return createFlow(__db, false, arrayOf("conversations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPeerUid: Int = getColumnIndexOrThrow(_stmt, "peerUid")
        val _columnIndexOfDistributionId: Int = getColumnIndexOrThrow(_stmt, "distributionId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastAt: Int = getColumnIndexOrThrow(_stmt, "lastAt")
        val _columnIndexOfLastPreview: Int = getColumnIndexOrThrow(_stmt, "lastPreview")
        val _columnIndexOfLastSenderUid: Int = getColumnIndexOrThrow(_stmt, "lastSenderUid")
        val _columnIndexOfUnread: Int = getColumnIndexOrThrow(_stmt, "unread")
        val _columnIndexOfMuted: Int = getColumnIndexOrThrow(_stmt, "muted")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfDisappearSeconds: Int = getColumnIndexOrThrow(_stmt, "disappearSeconds")
        val _columnIndexOfMyRole: Int = getColumnIndexOrThrow(_stmt, "myRole")
        val _columnIndexOfDraft: Int = getColumnIndexOrThrow(_stmt, "draft")
        val _result: MutableList<ConversationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ConversationEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfType)
          val _tmpType: ConvType
          _tmpType = __converters.convType(_tmp)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPeerUid: String?
          if (_stmt.isNull(_columnIndexOfPeerUid)) {
            _tmpPeerUid = null
          } else {
            _tmpPeerUid = _stmt.getText(_columnIndexOfPeerUid)
          }
          val _tmpDistributionId: String?
          if (_stmt.isNull(_columnIndexOfDistributionId)) {
            _tmpDistributionId = null
          } else {
            _tmpDistributionId = _stmt.getText(_columnIndexOfDistributionId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastAt: Long
          _tmpLastAt = _stmt.getLong(_columnIndexOfLastAt)
          val _tmpLastPreview: String
          _tmpLastPreview = _stmt.getText(_columnIndexOfLastPreview)
          val _tmpLastSenderUid: String?
          if (_stmt.isNull(_columnIndexOfLastSenderUid)) {
            _tmpLastSenderUid = null
          } else {
            _tmpLastSenderUid = _stmt.getText(_columnIndexOfLastSenderUid)
          }
          val _tmpUnread: Int
          _tmpUnread = _stmt.getLong(_columnIndexOfUnread).toInt()
          val _tmpMuted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfMuted).toInt()
          _tmpMuted = _tmp_1 != 0
          val _tmpPinned: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfPinned).toInt()
          _tmpPinned = _tmp_2 != 0
          val _tmpHidden: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfHidden).toInt()
          _tmpHidden = _tmp_3 != 0
          val _tmpArchived: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp_4 != 0
          val _tmpDisappearSeconds: Int
          _tmpDisappearSeconds = _stmt.getLong(_columnIndexOfDisappearSeconds).toInt()
          val _tmpMyRole: String
          _tmpMyRole = _stmt.getText(_columnIndexOfMyRole)
          val _tmpDraft: String
          _tmpDraft = _stmt.getText(_columnIndexOfDraft)
          _item = ConversationEntity(_tmpId,_tmpType,_tmpTitle,_tmpPeerUid,_tmpDistributionId,_tmpCreatedAt,_tmpLastAt,_tmpLastPreview,_tmpLastSenderUid,_tmpUnread,_tmpMuted,_tmpPinned,_tmpHidden,_tmpArchived,_tmpDisappearSeconds,_tmpMyRole,_tmpDraft)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The hidden view includes hidden rows whether they are archived or not, newest lastAt first.
   */
  public override fun observeHidden(): Flow<List<ConversationEntity>> {
    val _sql: String = "SELECT * FROM conversations WHERE hidden = 1 ORDER BY lastAt DESC"
    return createFlow(__db, false, arrayOf("conversations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPeerUid: Int = getColumnIndexOrThrow(_stmt, "peerUid")
        val _columnIndexOfDistributionId: Int = getColumnIndexOrThrow(_stmt, "distributionId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastAt: Int = getColumnIndexOrThrow(_stmt, "lastAt")
        val _columnIndexOfLastPreview: Int = getColumnIndexOrThrow(_stmt, "lastPreview")
        val _columnIndexOfLastSenderUid: Int = getColumnIndexOrThrow(_stmt, "lastSenderUid")
        val _columnIndexOfUnread: Int = getColumnIndexOrThrow(_stmt, "unread")
        val _columnIndexOfMuted: Int = getColumnIndexOrThrow(_stmt, "muted")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfDisappearSeconds: Int = getColumnIndexOrThrow(_stmt, "disappearSeconds")
        val _columnIndexOfMyRole: Int = getColumnIndexOrThrow(_stmt, "myRole")
        val _columnIndexOfDraft: Int = getColumnIndexOrThrow(_stmt, "draft")
        val _result: MutableList<ConversationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ConversationEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfType)
          val _tmpType: ConvType
          _tmpType = __converters.convType(_tmp)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPeerUid: String?
          if (_stmt.isNull(_columnIndexOfPeerUid)) {
            _tmpPeerUid = null
          } else {
            _tmpPeerUid = _stmt.getText(_columnIndexOfPeerUid)
          }
          val _tmpDistributionId: String?
          if (_stmt.isNull(_columnIndexOfDistributionId)) {
            _tmpDistributionId = null
          } else {
            _tmpDistributionId = _stmt.getText(_columnIndexOfDistributionId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastAt: Long
          _tmpLastAt = _stmt.getLong(_columnIndexOfLastAt)
          val _tmpLastPreview: String
          _tmpLastPreview = _stmt.getText(_columnIndexOfLastPreview)
          val _tmpLastSenderUid: String?
          if (_stmt.isNull(_columnIndexOfLastSenderUid)) {
            _tmpLastSenderUid = null
          } else {
            _tmpLastSenderUid = _stmt.getText(_columnIndexOfLastSenderUid)
          }
          val _tmpUnread: Int
          _tmpUnread = _stmt.getLong(_columnIndexOfUnread).toInt()
          val _tmpMuted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfMuted).toInt()
          _tmpMuted = _tmp_1 != 0
          val _tmpPinned: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfPinned).toInt()
          _tmpPinned = _tmp_2 != 0
          val _tmpHidden: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfHidden).toInt()
          _tmpHidden = _tmp_3 != 0
          val _tmpArchived: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp_4 != 0
          val _tmpDisappearSeconds: Int
          _tmpDisappearSeconds = _stmt.getLong(_columnIndexOfDisappearSeconds).toInt()
          val _tmpMyRole: String
          _tmpMyRole = _stmt.getText(_columnIndexOfMyRole)
          val _tmpDraft: String
          _tmpDraft = _stmt.getText(_columnIndexOfDraft)
          _item = ConversationEntity(_tmpId,_tmpType,_tmpTitle,_tmpPeerUid,_tmpDistributionId,_tmpCreatedAt,_tmpLastAt,_tmpLastPreview,_tmpLastSenderUid,_tmpUnread,_tmpMuted,_tmpPinned,_tmpHidden,_tmpArchived,_tmpDisappearSeconds,_tmpMyRole,_tmpDraft)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This emits null while no row has this id. It emits again when the row appears, changes or is
   * deleted, since any write to conversations re-runs the query.
   */
  public override fun observe(id: String): Flow<ConversationEntity?> {
    val _sql: String = "SELECT * FROM conversations WHERE id = ?"
    return createFlow(__db, false, arrayOf("conversations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound as a parameter, never spliced into the SQL text.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPeerUid: Int = getColumnIndexOrThrow(_stmt, "peerUid")
        val _columnIndexOfDistributionId: Int = getColumnIndexOrThrow(_stmt, "distributionId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastAt: Int = getColumnIndexOrThrow(_stmt, "lastAt")
        val _columnIndexOfLastPreview: Int = getColumnIndexOrThrow(_stmt, "lastPreview")
        val _columnIndexOfLastSenderUid: Int = getColumnIndexOrThrow(_stmt, "lastSenderUid")
        val _columnIndexOfUnread: Int = getColumnIndexOrThrow(_stmt, "unread")
        val _columnIndexOfMuted: Int = getColumnIndexOrThrow(_stmt, "muted")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfDisappearSeconds: Int = getColumnIndexOrThrow(_stmt, "disappearSeconds")
        val _columnIndexOfMyRole: Int = getColumnIndexOrThrow(_stmt, "myRole")
        val _columnIndexOfDraft: Int = getColumnIndexOrThrow(_stmt, "draft")
        val _result: ConversationEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfType)
          val _tmpType: ConvType
          _tmpType = __converters.convType(_tmp)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPeerUid: String?
          if (_stmt.isNull(_columnIndexOfPeerUid)) {
            _tmpPeerUid = null
          } else {
            _tmpPeerUid = _stmt.getText(_columnIndexOfPeerUid)
          }
          val _tmpDistributionId: String?
          if (_stmt.isNull(_columnIndexOfDistributionId)) {
            _tmpDistributionId = null
          } else {
            _tmpDistributionId = _stmt.getText(_columnIndexOfDistributionId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastAt: Long
          _tmpLastAt = _stmt.getLong(_columnIndexOfLastAt)
          val _tmpLastPreview: String
          _tmpLastPreview = _stmt.getText(_columnIndexOfLastPreview)
          val _tmpLastSenderUid: String?
          if (_stmt.isNull(_columnIndexOfLastSenderUid)) {
            _tmpLastSenderUid = null
          } else {
            _tmpLastSenderUid = _stmt.getText(_columnIndexOfLastSenderUid)
          }
          val _tmpUnread: Int
          _tmpUnread = _stmt.getLong(_columnIndexOfUnread).toInt()
          val _tmpMuted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfMuted).toInt()
          _tmpMuted = _tmp_1 != 0
          val _tmpPinned: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfPinned).toInt()
          _tmpPinned = _tmp_2 != 0
          val _tmpHidden: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfHidden).toInt()
          _tmpHidden = _tmp_3 != 0
          val _tmpArchived: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp_4 != 0
          val _tmpDisappearSeconds: Int
          _tmpDisappearSeconds = _stmt.getLong(_columnIndexOfDisappearSeconds).toInt()
          val _tmpMyRole: String
          _tmpMyRole = _stmt.getText(_columnIndexOfMyRole)
          val _tmpDraft: String
          _tmpDraft = _stmt.getText(_columnIndexOfDraft)
          _result = ConversationEntity(_tmpId,_tmpType,_tmpTitle,_tmpPeerUid,_tmpDistributionId,_tmpCreatedAt,_tmpLastAt,_tmpLastPreview,_tmpLastSenderUid,_tmpUnread,_tmpMuted,_tmpPinned,_tmpHidden,_tmpArchived,_tmpDisappearSeconds,_tmpMyRole,_tmpDraft)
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
   * This is a one-shot read: read-only and without a transaction. It returns null when no row has
   * this id.
   */
  public override suspend fun `get`(id: String): ConversationEntity? {
    val _sql: String = "SELECT * FROM conversations WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPeerUid: Int = getColumnIndexOrThrow(_stmt, "peerUid")
        val _columnIndexOfDistributionId: Int = getColumnIndexOrThrow(_stmt, "distributionId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastAt: Int = getColumnIndexOrThrow(_stmt, "lastAt")
        val _columnIndexOfLastPreview: Int = getColumnIndexOrThrow(_stmt, "lastPreview")
        val _columnIndexOfLastSenderUid: Int = getColumnIndexOrThrow(_stmt, "lastSenderUid")
        val _columnIndexOfUnread: Int = getColumnIndexOrThrow(_stmt, "unread")
        val _columnIndexOfMuted: Int = getColumnIndexOrThrow(_stmt, "muted")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfDisappearSeconds: Int = getColumnIndexOrThrow(_stmt, "disappearSeconds")
        val _columnIndexOfMyRole: Int = getColumnIndexOrThrow(_stmt, "myRole")
        val _columnIndexOfDraft: Int = getColumnIndexOrThrow(_stmt, "draft")
        val _result: ConversationEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfType)
          val _tmpType: ConvType
          _tmpType = __converters.convType(_tmp)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPeerUid: String?
          if (_stmt.isNull(_columnIndexOfPeerUid)) {
            _tmpPeerUid = null
          } else {
            _tmpPeerUid = _stmt.getText(_columnIndexOfPeerUid)
          }
          val _tmpDistributionId: String?
          if (_stmt.isNull(_columnIndexOfDistributionId)) {
            _tmpDistributionId = null
          } else {
            _tmpDistributionId = _stmt.getText(_columnIndexOfDistributionId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastAt: Long
          _tmpLastAt = _stmt.getLong(_columnIndexOfLastAt)
          val _tmpLastPreview: String
          _tmpLastPreview = _stmt.getText(_columnIndexOfLastPreview)
          val _tmpLastSenderUid: String?
          if (_stmt.isNull(_columnIndexOfLastSenderUid)) {
            _tmpLastSenderUid = null
          } else {
            _tmpLastSenderUid = _stmt.getText(_columnIndexOfLastSenderUid)
          }
          val _tmpUnread: Int
          _tmpUnread = _stmt.getLong(_columnIndexOfUnread).toInt()
          val _tmpMuted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfMuted).toInt()
          _tmpMuted = _tmp_1 != 0
          val _tmpPinned: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfPinned).toInt()
          _tmpPinned = _tmp_2 != 0
          val _tmpHidden: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfHidden).toInt()
          _tmpHidden = _tmp_3 != 0
          val _tmpArchived: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp_4 != 0
          val _tmpDisappearSeconds: Int
          _tmpDisappearSeconds = _stmt.getLong(_columnIndexOfDisappearSeconds).toInt()
          val _tmpMyRole: String
          _tmpMyRole = _stmt.getText(_columnIndexOfMyRole)
          val _tmpDraft: String
          _tmpDraft = _stmt.getText(_columnIndexOfDraft)
          _result = ConversationEntity(_tmpId,_tmpType,_tmpTitle,_tmpPeerUid,_tmpDistributionId,_tmpCreatedAt,_tmpLastAt,_tmpLastPreview,_tmpLastSenderUid,_tmpUnread,_tmpMuted,_tmpPinned,_tmpHidden,_tmpArchived,_tmpDisappearSeconds,_tmpMyRole,_tmpDraft)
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
   * This matches the literal text 'DIRECT' in the type column, so it relies on convType storing
   * exactly that text for direct conversations. LIMIT 1 comes with no ORDER BY, so if several
   * direct rows share a peerUid, which one is returned is not defined.
   */
  public override suspend fun direct(uid: String): ConversationEntity? {
    val _sql: String = "SELECT * FROM conversations WHERE type = 'DIRECT' AND peerUid = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // A NULL peerUid never equals a bound value in SQL, so rows without a peer are never
        // returned.
        _stmt.bindText(_argIndex, uid)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPeerUid: Int = getColumnIndexOrThrow(_stmt, "peerUid")
        val _columnIndexOfDistributionId: Int = getColumnIndexOrThrow(_stmt, "distributionId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastAt: Int = getColumnIndexOrThrow(_stmt, "lastAt")
        val _columnIndexOfLastPreview: Int = getColumnIndexOrThrow(_stmt, "lastPreview")
        val _columnIndexOfLastSenderUid: Int = getColumnIndexOrThrow(_stmt, "lastSenderUid")
        val _columnIndexOfUnread: Int = getColumnIndexOrThrow(_stmt, "unread")
        val _columnIndexOfMuted: Int = getColumnIndexOrThrow(_stmt, "muted")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfDisappearSeconds: Int = getColumnIndexOrThrow(_stmt, "disappearSeconds")
        val _columnIndexOfMyRole: Int = getColumnIndexOrThrow(_stmt, "myRole")
        val _columnIndexOfDraft: Int = getColumnIndexOrThrow(_stmt, "draft")
        val _result: ConversationEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfType)
          val _tmpType: ConvType
          _tmpType = __converters.convType(_tmp)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPeerUid: String?
          if (_stmt.isNull(_columnIndexOfPeerUid)) {
            _tmpPeerUid = null
          } else {
            _tmpPeerUid = _stmt.getText(_columnIndexOfPeerUid)
          }
          val _tmpDistributionId: String?
          if (_stmt.isNull(_columnIndexOfDistributionId)) {
            _tmpDistributionId = null
          } else {
            _tmpDistributionId = _stmt.getText(_columnIndexOfDistributionId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastAt: Long
          _tmpLastAt = _stmt.getLong(_columnIndexOfLastAt)
          val _tmpLastPreview: String
          _tmpLastPreview = _stmt.getText(_columnIndexOfLastPreview)
          val _tmpLastSenderUid: String?
          if (_stmt.isNull(_columnIndexOfLastSenderUid)) {
            _tmpLastSenderUid = null
          } else {
            _tmpLastSenderUid = _stmt.getText(_columnIndexOfLastSenderUid)
          }
          val _tmpUnread: Int
          _tmpUnread = _stmt.getLong(_columnIndexOfUnread).toInt()
          val _tmpMuted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfMuted).toInt()
          _tmpMuted = _tmp_1 != 0
          val _tmpPinned: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfPinned).toInt()
          _tmpPinned = _tmp_2 != 0
          val _tmpHidden: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfHidden).toInt()
          _tmpHidden = _tmp_3 != 0
          val _tmpArchived: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp_4 != 0
          val _tmpDisappearSeconds: Int
          _tmpDisappearSeconds = _stmt.getLong(_columnIndexOfDisappearSeconds).toInt()
          val _tmpMyRole: String
          _tmpMyRole = _stmt.getText(_columnIndexOfMyRole)
          val _tmpDraft: String
          _tmpDraft = _stmt.getText(_columnIndexOfDraft)
          _result = ConversationEntity(_tmpId,_tmpType,_tmpTitle,_tmpPeerUid,_tmpDistributionId,_tmpCreatedAt,_tmpLastAt,_tmpLastPreview,_tmpLastSenderUid,_tmpUnread,_tmpMuted,_tmpPinned,_tmpHidden,_tmpArchived,_tmpDisappearSeconds,_tmpMyRole,_tmpDraft)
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
   * This sums unread over rows that are neither muted nor hidden; archived rows still count.
   * Example: unread 3 (unmuted), 5 (muted) and 2 (unmuted, archived) gives 5.
   */
  public override fun observeUnreadTotal(): Flow<Int?> {
    val _sql: String = "SELECT SUM(unread) FROM conversations WHERE muted = 0 AND hidden = 0"
    return createFlow(__db, false, arrayOf("conversations")) { _connection ->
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
   * Archiving moves the row from observeAll to observeArchived unless it is hidden, and its unread
   * still counts in observeUnreadTotal. Like every single-field setter below, this is one UPDATE
   * by id in a write transaction that reports nothing when the id matches no row.
   */
  public override suspend fun setArchived(id: String, archived: Boolean): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE conversations SET archived = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (archived) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      // step runs the UPDATE; its boolean result is not used.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deleting an id that is not present does nothing and raises no error.
   */
  public override suspend fun delete(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM conversations WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * This resets the count to zero outright rather than subtracting, so it also clears a count that
   * a negative delta pushed below zero.
   */
  public override suspend fun clearUnread(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE conversations SET unread = 0 WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * This sets the preview fields and adds to unread in a single statement, so the two never drift
   * apart.
   */
  public override suspend fun bumpLast(
    id: String,
    at: Long,
    preview: String,
    sender: String?,
    unreadDelta: Int,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE conversations SET lastAt = ?, lastPreview = ?, lastSenderUid = ?, unread = unread + ? WHERE id = ?"
    // The increment is computed by SQLite from the stored value at write time, so two bumps in a
    // row both count; reading unread, adding in Kotlin and writing it back could lose one.
    // Example: unread 4 with unreadDelta 1 becomes 5, and a delta of 0 updates the preview while
    // leaving the count alone. Nothing here stops a negative delta from taking the count below
    // zero.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // The at value is written as given, even if it is older than the stored lastAt.
      _stmt.bindLong(_argIndex, at)
      _argIndex = 2
      _stmt.bindText(_argIndex, preview)
      _argIndex = 3
      // A null sender clears lastSenderUid rather than keeping the previous one.
      if (sender == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, sender)
      }
      _argIndex = 4
      _stmt.bindLong(_argIndex, unreadDelta.toLong())
      _argIndex = 5
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun saveDraft(id: String, draft: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE conversations SET draft = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, draft)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * sec is written as given; zero and negative values are stored unchanged.
   */
  public override suspend fun setTimer(id: String, sec: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE conversations SET disappearSeconds = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, sec.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Muting takes the row's unread out of observeUnreadTotal but leaves the row's own unread count
   * unchanged.
   */
  public override suspend fun setMuted(id: String, muted: Boolean): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE conversations SET muted = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (muted) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Pinning only changes the order in observeAll; observeArchived and observeHidden ignore it.
   */
  public override suspend fun setPinned(id: String, pinned: Boolean): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE conversations SET pinned = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (pinned) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Hiding removes the row from observeAll, observeArchived and observeUnreadTotal, and adds it to
   * observeHidden.
   */
  public override suspend fun setHidden(id: String, hidden: Boolean): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE conversations SET hidden = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (hidden) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun setTitle(id: String, title: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE conversations SET title = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, title)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * The list is empty because Converters is created inside this class, so nothing has to be
     * supplied to the database builder for it.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
