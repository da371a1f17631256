/*
 * Moves message and reaction rows between SQLite and the MessageEntity and ReactionEntity types
 * for a Room database. Inserts, updates and reaction upserts go through adapters that are built
 * once in init and reused on every call. Every query method prepares its own statement, binds
 * parameters starting at 1, and looks up column indexes by name. It then builds one entity per row
 * and closes the statement in finally. Suspend methods run through performSuspending: reads use a
 * read-only connection without a transaction, and writes run inside a write transaction, while the
 * two observe methods return Flows that re-run when their listed tables change. Kind and status
 * are stored as the text that Converters produces, and several queries compare that text with
 * literals such as 'SENT' and 'READ', so those filters depend on the converter keeping the same
 * text form.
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
 * Implements MessageDao against the RoomDatabase passed in. Each method works only on a connection
 * that Room lends for the length of its block, and each statement is prepared and closed inside
 * that block.
 */
@Suppress("UNCHECKED_CAST")
internal class MessageDao_Impl(
  __db: RoomDatabase,
) : MessageDao {
  /**
   * The database handle passed to every performSuspending and createFlow call. Room uses it to
   * lend connections and to tell the returned Flows when a table they read has changed.
   */
  private val __db: RoomDatabase

  /**
   * A single Converters instance is shared by every bind and every read. It turns MsgKind and
   * MsgStatus into text on the way in and back on the way out. Changing its text form changes how
   * existing rows decode and what the raw status and kind literals in the SQL below match.
   */
  private val __converters: Converters = Converters()

  /**
   * Insert adapter whose SQL uses INSERT OR IGNORE. A message that conflicts with a stored row is
   * skipped without an error, and the stored copy is kept rather than replaced.
   */
  private val __insertAdapterOfMessageEntity: EntityInsertAdapter<MessageEntity>

  /**
   * Update adapter that rewrites every column of the row whose id equals the entity's id.
   */
  private val __updateAdapterOfMessageEntity: EntityDeleteOrUpdateAdapter<MessageEntity>

  /**
   * Reaction upsert: Room's EntityUpsertAdapter runs the insert half first and falls back to the
   * update half when that insert fails on a unique-constraint conflict.
   */
  private val __upsertAdapterOfReactionEntity: EntityUpsertAdapter<ReactionEntity>
  /**
   * The adapters hold only SQL text and bind logic and receive the connection each time they are
   * used, so one instance of each serves every call on this object.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfMessageEntity = object : EntityInsertAdapter<MessageEntity>() {
      // Column position n in this list is placeholder n in bind below: 23 columns and 23
      // placeholders. A new column has to be added to both this list and bind, at the same
      // position.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `messages` (`id`,`convId`,`senderUid`,`mine`,`kind`,`body`,`sentAt`,`receivedAt`,`status`,`edited`,`quoteId`,`quoteSender`,`quoteText`,`expiresIn`,`expiresAt`,`attachmentJson`,`localPath`,`unsent`,`viewOnce`,`viewed`,`previewUrl`,`previewTitle`,`previewDesc`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Room calls this once per inserted entity to fill the prepared statement; parameter indexes
      // start at 1.
      protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
        // Non-null String fields bind directly. Nullable fields below branch to bindNull, so SQL
        // NULL is stored rather than a text value.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.convId)
        statement.bindText(3, entity.senderUid)
        // Booleans are stored as the integers 0 and 1; every read in this class treats any nonzero
        // value as true.
        val _tmp: Int = if (entity.mine) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        // Kind and status are bound as converter text. That stored text is what queries below
        // compare against literals such as 'SYSTEM', 'SENDING' and 'READ'.
        statement.bindText(5, __converters.kind(entity.kind))
        statement.bindText(6, entity.body)
        statement.bindLong(7, entity.sentAt)
        statement.bindLong(8, entity.receivedAt)
        statement.bindText(9, __converters.status(entity.status))
        val _tmp_1: Int = if (entity.edited) 1 else 0
        statement.bindLong(10, _tmp_1.toLong())
        // The field is copied to a local so the null check and the bind see one value. Null
        // becomes SQL NULL, which the reads turn back into null through isNull.
        val _tmpQuoteId: String? = entity.quoteId
        if (_tmpQuoteId == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpQuoteId)
        }
        val _tmpQuoteSender: String? = entity.quoteSender
        if (_tmpQuoteSender == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpQuoteSender)
        }
        val _tmpQuoteText: String? = entity.quoteText
        if (_tmpQuoteText == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpQuoteText)
        }
        // expiresIn is an Int widened to Long for binding; the reads narrow it back with toInt().
        statement.bindLong(14, entity.expiresIn.toLong())
        // A null expiresAt stays NULL, which keeps the row out of expired() and nextExpiry(),
        // since both filter on expiresAt IS NOT NULL.
        val _tmpExpiresAt: Long? = entity.expiresAt
        if (_tmpExpiresAt == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpExpiresAt)
        }
        val _tmpAttachmentJson: String? = entity.attachmentJson
        if (_tmpAttachmentJson == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpAttachmentJson)
        }
        val _tmpLocalPath: String? = entity.localPath
        if (_tmpLocalPath == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpLocalPath)
        }
        // unsent, viewOnce and viewed use the same 0/1 encoding. unsend() and markViewed() write 1
        // directly in their SQL instead of going through this bind.
        val _tmp_2: Int = if (entity.unsent) 1 else 0
        statement.bindLong(18, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.viewOnce) 1 else 0
        statement.bindLong(19, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.viewed) 1 else 0
        statement.bindLong(20, _tmp_4.toLong())
        val _tmpPreviewUrl: String? = entity.previewUrl
        if (_tmpPreviewUrl == null) {
          statement.bindNull(21)
        } else {
          statement.bindText(21, _tmpPreviewUrl)
        }
        val _tmpPreviewTitle: String? = entity.previewTitle
        if (_tmpPreviewTitle == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmpPreviewTitle)
        }
        val _tmpPreviewDesc: String? = entity.previewDesc
        if (_tmpPreviewDesc == null) {
          statement.bindNull(23)
        } else {
          statement.bindText(23, _tmpPreviewDesc)
        }
      }
    }
    // UPDATE OR ABORT stops the statement and throws if the new values break a constraint. The row
    // is found by WHERE id = ? at parameter 24. When no row has that id, nothing changes and no
    // error is raised.
    this.__updateAdapterOfMessageEntity = object : EntityDeleteOrUpdateAdapter<MessageEntity>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `messages` SET `id` = ?,`convId` = ?,`senderUid` = ?,`mine` = ?,`kind` = ?,`body` = ?,`sentAt` = ?,`receivedAt` = ?,`status` = ?,`edited` = ?,`quoteId` = ?,`quoteSender` = ?,`quoteText` = ?,`expiresIn` = ?,`expiresAt` = ?,`attachmentJson` = ?,`localPath` = ?,`unsent` = ?,`viewOnce` = ?,`viewed` = ?,`previewUrl` = ?,`previewTitle` = ?,`previewDesc` = ? WHERE `id` = ?"

      // Parameters 1 to 23 mirror the insert bind exactly, in the same order; only parameter 24 is
      // added.
      protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.convId)
        statement.bindText(3, entity.senderUid)
        val _tmp: Int = if (entity.mine) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindText(5, __converters.kind(entity.kind))
        statement.bindText(6, entity.body)
        statement.bindLong(7, entity.sentAt)
        statement.bindLong(8, entity.receivedAt)
        statement.bindText(9, __converters.status(entity.status))
        val _tmp_1: Int = if (entity.edited) 1 else 0
        statement.bindLong(10, _tmp_1.toLong())
        val _tmpQuoteId: String? = entity.quoteId
        if (_tmpQuoteId == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpQuoteId)
        }
        val _tmpQuoteSender: String? = entity.quoteSender
        if (_tmpQuoteSender == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpQuoteSender)
        }
        val _tmpQuoteText: String? = entity.quoteText
        if (_tmpQuoteText == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpQuoteText)
        }
        statement.bindLong(14, entity.expiresIn.toLong())
        val _tmpExpiresAt: Long? = entity.expiresAt
        if (_tmpExpiresAt == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpExpiresAt)
        }
        val _tmpAttachmentJson: String? = entity.attachmentJson
        if (_tmpAttachmentJson == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpAttachmentJson)
        }
        val _tmpLocalPath: String? = entity.localPath
        if (_tmpLocalPath == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpLocalPath)
        }
        val _tmp_2: Int = if (entity.unsent) 1 else 0
        statement.bindLong(18, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.viewOnce) 1 else 0
        statement.bindLong(19, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.viewed) 1 else 0
        statement.bindLong(20, _tmp_4.toLong())
        val _tmpPreviewUrl: String? = entity.previewUrl
        if (_tmpPreviewUrl == null) {
          statement.bindNull(21)
        } else {
          statement.bindText(21, _tmpPreviewUrl)
        }
        val _tmpPreviewTitle: String? = entity.previewTitle
        if (_tmpPreviewTitle == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmpPreviewTitle)
        }
        val _tmpPreviewDesc: String? = entity.previewDesc
        if (_tmpPreviewDesc == null) {
          statement.bindNull(23)
        } else {
          statement.bindText(23, _tmpPreviewDesc)
        }
        // Parameter 24 is the WHERE key. Parameter 1 sets id to the same entity.id, so the id
        // column is rewritten to its own value and cannot be changed through update().
        statement.bindText(24, entity.id)
      }
    }
    // Joins an insert adapter and an update adapter into one upsert for ReactionEntity.
    this.__upsertAdapterOfReactionEntity = EntityUpsertAdapter<ReactionEntity>(object :
        EntityInsertAdapter<ReactionEntity>() {
      // A plain INSERT with no conflict clause. A key conflict therefore raises the constraint
      // error that makes the upsert switch to the update half.
      protected override fun createQuery(): String = "INSERT INTO `reactions` (`msgId`,`uid`,`emoji`,`at`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ReactionEntity) {
        statement.bindText(1, entity.msgId)
        statement.bindText(2, entity.uid)
        statement.bindText(3, entity.emoji)
        statement.bindLong(4, entity.at)
      }
    }, object : EntityDeleteOrUpdateAdapter<ReactionEntity>() {
      // When this half runs, it replaces emoji and at on the row with the same msgId and uid;
      // msgId and uid themselves are set to their own values.
      protected override fun createQuery(): String = "UPDATE `reactions` SET `msgId` = ?,`uid` = ?,`emoji` = ?,`at` = ? WHERE `msgId` = ? AND `uid` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ReactionEntity) {
        statement.bindText(1, entity.msgId)
        statement.bindText(2, entity.uid)
        statement.bindText(3, entity.emoji)
        statement.bindLong(4, entity.at)
        // Parameters 5 and 6 repeat msgId and uid as the WHERE key, after the four SET values.
        statement.bindText(5, entity.msgId)
        statement.bindText(6, entity.uid)
      }
    })
  }

  /**
   * Runs as a write inside a transaction. Returns the SQLite row id of the new row, or -1 when OR
   * IGNORE skipped a conflicting row. For example, re-inserting a message that conflicts with a
   * stored one returns -1 and leaves the stored row untouched. The row id is SQLite's internal
   * one, not the text id column.
   */
  public override suspend fun insert(m: MessageEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfMessageEntity.insertAndReturnId(_connection, m)
    _result
  }

  /**
   * Writes every column from m inside a write transaction. The row count from handle is dropped,
   * so a caller cannot tell whether a row with m.id existed.
   */
  public override suspend fun update(m: MessageEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfMessageEntity.handle(_connection, m)
  }

  /**
   * Runs the insert attempt and any fallback update inside one write transaction, so both happen
   * as a single unit of work on the reactions table.
   */
  public override suspend fun react(r: ReactionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfReactionEntity.upsert(_connection, r)
  }

  /**
   * Returns a Flow that runs the query and emits the full list again whenever Room reports a
   * change to the messages table. The change need not touch this conversation: a status change in
   * another conversation still produces a new emission.
   */
  public override fun observe(convId: String): Flow<List<MessageEntity>> {
    // Oldest message first by sentAt. Rows with equal sentAt come back in an order SQLite does not
    // define.
    val _sql: String = "SELECT * FROM messages WHERE convId = ? ORDER BY sentAt ASC"
    // The false means the query is not wrapped in a transaction. The array names the tables whose
    // changes make the Flow re-run the block.
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // convId is bound as parameter 1. SQLite's default text comparison is case-sensitive, so
        // the id must match exactly.
        _stmt.bindText(_argIndex, convId)
        // Indexes are looked up by name, once per run, rather than assumed from SELECT * order. If
        // a column is missing, this throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConvId: Int = getColumnIndexOrThrow(_stmt, "convId")
        val _columnIndexOfSenderUid: Int = getColumnIndexOrThrow(_stmt, "senderUid")
        val _columnIndexOfMine: Int = getColumnIndexOrThrow(_stmt, "mine")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfEdited: Int = getColumnIndexOrThrow(_stmt, "edited")
        val _columnIndexOfQuoteId: Int = getColumnIndexOrThrow(_stmt, "quoteId")
        val _columnIndexOfQuoteSender: Int = getColumnIndexOrThrow(_stmt, "quoteSender")
        val _columnIndexOfQuoteText: Int = getColumnIndexOrThrow(_stmt, "quoteText")
        val _columnIndexOfExpiresIn: Int = getColumnIndexOrThrow(_stmt, "expiresIn")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfAttachmentJson: Int = getColumnIndexOrThrow(_stmt, "attachmentJson")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfUnsent: Int = getColumnIndexOrThrow(_stmt, "unsent")
        val _columnIndexOfViewOnce: Int = getColumnIndexOrThrow(_stmt, "viewOnce")
        val _columnIndexOfViewed: Int = getColumnIndexOrThrow(_stmt, "viewed")
        val _columnIndexOfPreviewUrl: Int = getColumnIndexOrThrow(_stmt, "previewUrl")
        val _columnIndexOfPreviewTitle: Int = getColumnIndexOrThrow(_stmt, "previewTitle")
        val _columnIndexOfPreviewDesc: Int = getColumnIndexOrThrow(_stmt, "previewDesc")
        // When no row matches, the result is an empty list, never null.
        val _result: MutableList<MessageEntity> = mutableListOf()
        // step() moves to the next row and returns false after the last one, so the loop builds
        // exactly one entity per matching row.
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          // Non-null columns are read with getText or getLong and no isNull check. This relies on
          // the column holding a value, as the insert bind always writes one for these fields.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConvId: String
          _tmpConvId = _stmt.getText(_columnIndexOfConvId)
          val _tmpSenderUid: String
          _tmpSenderUid = _stmt.getText(_columnIndexOfSenderUid)
          val _tmpMine: Boolean
          val _tmp: Int
          // The stored 0/1 is read as Long, narrowed to Int and compared with 0: 1 gives true, 0
          // gives false.
          _tmp = _stmt.getLong(_columnIndexOfMine).toInt()
          _tmpMine = _tmp != 0
          val _tmpKind: MsgKind
          // The kind text is turned back into MsgKind by the same Converters instance that wrote
          // it.
          _tmpKind = __converters.kind(_stmt.getText(_columnIndexOfKind))
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpSentAt: Long
          _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          val _tmpStatus: MsgStatus
          _tmpStatus = __converters.status(_stmt.getText(_columnIndexOfStatus))
          val _tmpEdited: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfEdited).toInt()
          _tmpEdited = _tmp_1 != 0
          // Every nullable column tests isNull before reading, so SQL NULL becomes Kotlin null
          // instead of being read as a value.
          val _tmpQuoteId: String?
          if (_stmt.isNull(_columnIndexOfQuoteId)) {
            _tmpQuoteId = null
          } else {
            _tmpQuoteId = _stmt.getText(_columnIndexOfQuoteId)
          }
          val _tmpQuoteSender: String?
          if (_stmt.isNull(_columnIndexOfQuoteSender)) {
            _tmpQuoteSender = null
          } else {
            _tmpQuoteSender = _stmt.getText(_columnIndexOfQuoteSender)
          }
          val _tmpQuoteText: String?
          if (_stmt.isNull(_columnIndexOfQuoteText)) {
            _tmpQuoteText = null
          } else {
            _tmpQuoteText = _stmt.getText(_columnIndexOfQuoteText)
          }
          val _tmpExpiresIn: Int
          // expiresIn is narrowed from Long back to Int, the reverse of the widening done at bind
          // time.
          _tmpExpiresIn = _stmt.getLong(_columnIndexOfExpiresIn).toInt()
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpAttachmentJson: String?
          if (_stmt.isNull(_columnIndexOfAttachmentJson)) {
            _tmpAttachmentJson = null
          } else {
            _tmpAttachmentJson = _stmt.getText(_columnIndexOfAttachmentJson)
          }
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpUnsent: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfUnsent).toInt()
          _tmpUnsent = _tmp_2 != 0
          val _tmpViewOnce: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfViewOnce).toInt()
          _tmpViewOnce = _tmp_3 != 0
          val _tmpViewed: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfViewed).toInt()
          _tmpViewed = _tmp_4 != 0
          val _tmpPreviewUrl: String?
          if (_stmt.isNull(_columnIndexOfPreviewUrl)) {
            _tmpPreviewUrl = null
          } else {
            _tmpPreviewUrl = _stmt.getText(_columnIndexOfPreviewUrl)
          }
          val _tmpPreviewTitle: String?
          if (_stmt.isNull(_columnIndexOfPreviewTitle)) {
            _tmpPreviewTitle = null
          } else {
            _tmpPreviewTitle = _stmt.getText(_columnIndexOfPreviewTitle)
          }
          val _tmpPreviewDesc: String?
          if (_stmt.isNull(_columnIndexOfPreviewDesc)) {
            _tmpPreviewDesc = null
          } else {
            _tmpPreviewDesc = _stmt.getText(_columnIndexOfPreviewDesc)
          }
          // Arguments are passed by position, so they must stay in the order of MessageEntity's
          // constructor parameters.
          _item = MessageEntity(_tmpId,_tmpConvId,_tmpSenderUid,_tmpMine,_tmpKind,_tmpBody,_tmpSentAt,_tmpReceivedAt,_tmpStatus,_tmpEdited,_tmpQuoteId,_tmpQuoteSender,_tmpQuoteText,_tmpExpiresIn,_tmpExpiresAt,_tmpAttachmentJson,_tmpLocalPath,_tmpUnsent,_tmpViewOnce,_tmpViewed,_tmpPreviewUrl,_tmpPreviewTitle,_tmpPreviewDesc)
          _result.add(_item)
        }
        // The finished list becomes the Flow's next emission.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one message by id. Returns that row, or null when no message has the id.
   */
  public override suspend fun get(id: String): MessageEntity? {
    val _sql: String = "SELECT * FROM messages WHERE id = ?"
    // The true, false pair means a read-only connection with no transaction, the same for every
    // read method below.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConvId: Int = getColumnIndexOrThrow(_stmt, "convId")
        val _columnIndexOfSenderUid: Int = getColumnIndexOrThrow(_stmt, "senderUid")
        val _columnIndexOfMine: Int = getColumnIndexOrThrow(_stmt, "mine")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfEdited: Int = getColumnIndexOrThrow(_stmt, "edited")
        val _columnIndexOfQuoteId: Int = getColumnIndexOrThrow(_stmt, "quoteId")
        val _columnIndexOfQuoteSender: Int = getColumnIndexOrThrow(_stmt, "quoteSender")
        val _columnIndexOfQuoteText: Int = getColumnIndexOrThrow(_stmt, "quoteText")
        val _columnIndexOfExpiresIn: Int = getColumnIndexOrThrow(_stmt, "expiresIn")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfAttachmentJson: Int = getColumnIndexOrThrow(_stmt, "attachmentJson")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfUnsent: Int = getColumnIndexOrThrow(_stmt, "unsent")
        val _columnIndexOfViewOnce: Int = getColumnIndexOrThrow(_stmt, "viewOnce")
        val _columnIndexOfViewed: Int = getColumnIndexOrThrow(_stmt, "viewed")
        val _columnIndexOfPreviewUrl: Int = getColumnIndexOrThrow(_stmt, "previewUrl")
        val _columnIndexOfPreviewTitle: Int = getColumnIndexOrThrow(_stmt, "previewTitle")
        val _columnIndexOfPreviewDesc: Int = getColumnIndexOrThrow(_stmt, "previewDesc")
        // Set exactly once: from the first row if step() finds one, otherwise null. Any further
        // row with the same id is never read.
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConvId: String
          _tmpConvId = _stmt.getText(_columnIndexOfConvId)
          val _tmpSenderUid: String
          _tmpSenderUid = _stmt.getText(_columnIndexOfSenderUid)
          val _tmpMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfMine).toInt()
          _tmpMine = _tmp != 0
          val _tmpKind: MsgKind
          _tmpKind = __converters.kind(_stmt.getText(_columnIndexOfKind))
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpSentAt: Long
          _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          val _tmpStatus: MsgStatus
          _tmpStatus = __converters.status(_stmt.getText(_columnIndexOfStatus))
          val _tmpEdited: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfEdited).toInt()
          _tmpEdited = _tmp_1 != 0
          val _tmpQuoteId: String?
          if (_stmt.isNull(_columnIndexOfQuoteId)) {
            _tmpQuoteId = null
          } else {
            _tmpQuoteId = _stmt.getText(_columnIndexOfQuoteId)
          }
          val _tmpQuoteSender: String?
          if (_stmt.isNull(_columnIndexOfQuoteSender)) {
            _tmpQuoteSender = null
          } else {
            _tmpQuoteSender = _stmt.getText(_columnIndexOfQuoteSender)
          }
          val _tmpQuoteText: String?
          if (_stmt.isNull(_columnIndexOfQuoteText)) {
            _tmpQuoteText = null
          } else {
            _tmpQuoteText = _stmt.getText(_columnIndexOfQuoteText)
          }
          val _tmpExpiresIn: Int
          _tmpExpiresIn = _stmt.getLong(_columnIndexOfExpiresIn).toInt()
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpAttachmentJson: String?
          if (_stmt.isNull(_columnIndexOfAttachmentJson)) {
            _tmpAttachmentJson = null
          } else {
            _tmpAttachmentJson = _stmt.getText(_columnIndexOfAttachmentJson)
          }
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpUnsent: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfUnsent).toInt()
          _tmpUnsent = _tmp_2 != 0
          val _tmpViewOnce: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfViewOnce).toInt()
          _tmpViewOnce = _tmp_3 != 0
          val _tmpViewed: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfViewed).toInt()
          _tmpViewed = _tmp_4 != 0
          val _tmpPreviewUrl: String?
          if (_stmt.isNull(_columnIndexOfPreviewUrl)) {
            _tmpPreviewUrl = null
          } else {
            _tmpPreviewUrl = _stmt.getText(_columnIndexOfPreviewUrl)
          }
          val _tmpPreviewTitle: String?
          if (_stmt.isNull(_columnIndexOfPreviewTitle)) {
            _tmpPreviewTitle = null
          } else {
            _tmpPreviewTitle = _stmt.getText(_columnIndexOfPreviewTitle)
          }
          val _tmpPreviewDesc: String?
          if (_stmt.isNull(_columnIndexOfPreviewDesc)) {
            _tmpPreviewDesc = null
          } else {
            _tmpPreviewDesc = _stmt.getText(_columnIndexOfPreviewDesc)
          }
          _result = MessageEntity(_tmpId,_tmpConvId,_tmpSenderUid,_tmpMine,_tmpKind,_tmpBody,_tmpSentAt,_tmpReceivedAt,_tmpStatus,_tmpEdited,_tmpQuoteId,_tmpQuoteSender,_tmpQuoteText,_tmpExpiresIn,_tmpExpiresAt,_tmpAttachmentJson,_tmpLocalPath,_tmpUnsent,_tmpViewOnce,_tmpViewed,_tmpPreviewUrl,_tmpPreviewTitle,_tmpPreviewDesc)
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
   * Returns every reaction on any message in one conversation, using a subquery on messages. There
   * is no ORDER BY, so the list order is whatever SQLite produces.
   */
  public override fun observeReactions(convId: String): Flow<List<ReactionEntity>> {
    val _sql: String = "SELECT * FROM reactions WHERE msgId IN (SELECT id FROM messages WHERE convId = ?)"
    // Both tables are listed because the subquery reads messages. Adding or deleting a message
    // changes which reactions belong to the conversation. For example, deleting a message drops
    // its reactions from the next emission even if the reaction rows remain.
    return createFlow(__db, false, arrayOf("reactions", "messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, convId)
        val _columnIndexOfMsgId: Int = getColumnIndexOrThrow(_stmt, "msgId")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfEmoji: Int = getColumnIndexOrThrow(_stmt, "emoji")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _result: MutableList<ReactionEntity> = mutableListOf()
        // Each row becomes one ReactionEntity. All four columns are read as non-null, with no
        // isNull check.
        while (_stmt.step()) {
          val _item: ReactionEntity
          val _tmpMsgId: String
          _tmpMsgId = _stmt.getText(_columnIndexOfMsgId)
          val _tmpUid: String
          _tmpUid = _stmt.getText(_columnIndexOfUid)
          val _tmpEmoji: String
          _tmpEmoji = _stmt.getText(_columnIndexOfEmoji)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          _item = ReactionEntity(_tmpMsgId,_tmpUid,_tmpEmoji,_tmpAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the ids of messages from others (mine = 0) in this conversation whose status text is
   * not 'READ', in no defined order.
   */
  public override suspend fun unreadIncomingIds(convId: String): List<String> {
    // The literal 'READ' is compared with the stored converter text of MsgStatus, so this filter
    // only works while Converters writes READ that way.
    val _sql: String = "SELECT id FROM messages WHERE convId = ? AND mine = 0 AND status != 'READ'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, convId)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Only one column is selected, so it is read at position 0. Reads count from 0 while
          // binds count from 1.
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
   * Returns the user's own messages still marked 'SENDING', across all conversations, oldest first
   * by sentAt.
   */
  public override suspend fun pending(): List<MessageEntity> {
    // The SQL has no parameters, so nothing is bound before the rows are read.
    val _sql: String = "SELECT * FROM messages WHERE status = 'SENDING' AND mine = 1 ORDER BY sentAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConvId: Int = getColumnIndexOrThrow(_stmt, "convId")
        val _columnIndexOfSenderUid: Int = getColumnIndexOrThrow(_stmt, "senderUid")
        val _columnIndexOfMine: Int = getColumnIndexOrThrow(_stmt, "mine")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfEdited: Int = getColumnIndexOrThrow(_stmt, "edited")
        val _columnIndexOfQuoteId: Int = getColumnIndexOrThrow(_stmt, "quoteId")
        val _columnIndexOfQuoteSender: Int = getColumnIndexOrThrow(_stmt, "quoteSender")
        val _columnIndexOfQuoteText: Int = getColumnIndexOrThrow(_stmt, "quoteText")
        val _columnIndexOfExpiresIn: Int = getColumnIndexOrThrow(_stmt, "expiresIn")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfAttachmentJson: Int = getColumnIndexOrThrow(_stmt, "attachmentJson")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfUnsent: Int = getColumnIndexOrThrow(_stmt, "unsent")
        val _columnIndexOfViewOnce: Int = getColumnIndexOrThrow(_stmt, "viewOnce")
        val _columnIndexOfViewed: Int = getColumnIndexOrThrow(_stmt, "viewed")
        val _columnIndexOfPreviewUrl: Int = getColumnIndexOrThrow(_stmt, "previewUrl")
        val _columnIndexOfPreviewTitle: Int = getColumnIndexOrThrow(_stmt, "previewTitle")
        val _columnIndexOfPreviewDesc: Int = getColumnIndexOrThrow(_stmt, "previewDesc")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConvId: String
          _tmpConvId = _stmt.getText(_columnIndexOfConvId)
          val _tmpSenderUid: String
          _tmpSenderUid = _stmt.getText(_columnIndexOfSenderUid)
          val _tmpMine: Boolean
          // The same nonzero-means-true decode as in observe, written inline.
          _tmpMine = _stmt.getLong(_columnIndexOfMine).toInt() != 0
          val _tmpKind: MsgKind
          _tmpKind = __converters.kind(_stmt.getText(_columnIndexOfKind))
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpSentAt: Long
          _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          val _tmpStatus: MsgStatus
          _tmpStatus = __converters.status(_stmt.getText(_columnIndexOfStatus))
          val _tmpEdited: Boolean
          _tmpEdited = _stmt.getLong(_columnIndexOfEdited).toInt() != 0
          val _tmpQuoteId: String?
          if (_stmt.isNull(_columnIndexOfQuoteId)) {
            _tmpQuoteId = null
          } else {
            _tmpQuoteId = _stmt.getText(_columnIndexOfQuoteId)
          }
          val _tmpQuoteSender: String?
          if (_stmt.isNull(_columnIndexOfQuoteSender)) {
            _tmpQuoteSender = null
          } else {
            _tmpQuoteSender = _stmt.getText(_columnIndexOfQuoteSender)
          }
          val _tmpQuoteText: String?
          if (_stmt.isNull(_columnIndexOfQuoteText)) {
            _tmpQuoteText = null
          } else {
            _tmpQuoteText = _stmt.getText(_columnIndexOfQuoteText)
          }
          val _tmpExpiresIn: Int
          _tmpExpiresIn = _stmt.getLong(_columnIndexOfExpiresIn).toInt()
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpAttachmentJson: String?
          if (_stmt.isNull(_columnIndexOfAttachmentJson)) {
            _tmpAttachmentJson = null
          } else {
            _tmpAttachmentJson = _stmt.getText(_columnIndexOfAttachmentJson)
          }
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpUnsent: Boolean
          _tmpUnsent = _stmt.getLong(_columnIndexOfUnsent).toInt() != 0
          val _tmpViewOnce: Boolean
          _tmpViewOnce = _stmt.getLong(_columnIndexOfViewOnce).toInt() != 0
          val _tmpViewed: Boolean
          _tmpViewed = _stmt.getLong(_columnIndexOfViewed).toInt() != 0
          val _tmpPreviewUrl: String?
          if (_stmt.isNull(_columnIndexOfPreviewUrl)) {
            _tmpPreviewUrl = null
          } else {
            _tmpPreviewUrl = _stmt.getText(_columnIndexOfPreviewUrl)
          }
          val _tmpPreviewTitle: String?
          if (_stmt.isNull(_columnIndexOfPreviewTitle)) {
            _tmpPreviewTitle = null
          } else {
            _tmpPreviewTitle = _stmt.getText(_columnIndexOfPreviewTitle)
          }
          val _tmpPreviewDesc: String?
          if (_stmt.isNull(_columnIndexOfPreviewDesc)) {
            _tmpPreviewDesc = null
          } else {
            _tmpPreviewDesc = _stmt.getText(_columnIndexOfPreviewDesc)
          }
          _item = MessageEntity(_tmpId,_tmpConvId,_tmpSenderUid,_tmpMine,_tmpKind,_tmpBody,_tmpSentAt,_tmpReceivedAt,_tmpStatus,_tmpEdited,_tmpQuoteId,_tmpQuoteSender,_tmpQuoteText,_tmpExpiresIn,_tmpExpiresAt,_tmpAttachmentJson,_tmpLocalPath,_tmpUnsent,_tmpViewOnce,_tmpViewed,_tmpPreviewUrl,_tmpPreviewTitle,_tmpPreviewDesc)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the user's own non-SYSTEM messages in one conversation that are still 'SENT' (not
   * DELIVERED or READ) and were sent strictly after since, oldest first. With since = 5000, a
   * message with sentAt 5000 is left out and one with sentAt 5001 is included.
   */
  public override suspend fun undelivered(convId: String, since: Long): List<MessageEntity> {
    val _sql: String = "SELECT * FROM messages WHERE convId = ? AND mine = 1 AND status = 'SENT' AND kind != 'SYSTEM' AND sentAt > ? ORDER BY sentAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Parameters follow their order in the SQL: 1 is convId and 2 is since.
        _stmt.bindText(_argIndex, convId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, since)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConvId: Int = getColumnIndexOrThrow(_stmt, "convId")
        val _columnIndexOfSenderUid: Int = getColumnIndexOrThrow(_stmt, "senderUid")
        val _columnIndexOfMine: Int = getColumnIndexOrThrow(_stmt, "mine")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfEdited: Int = getColumnIndexOrThrow(_stmt, "edited")
        val _columnIndexOfQuoteId: Int = getColumnIndexOrThrow(_stmt, "quoteId")
        val _columnIndexOfQuoteSender: Int = getColumnIndexOrThrow(_stmt, "quoteSender")
        val _columnIndexOfQuoteText: Int = getColumnIndexOrThrow(_stmt, "quoteText")
        val _columnIndexOfExpiresIn: Int = getColumnIndexOrThrow(_stmt, "expiresIn")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfAttachmentJson: Int = getColumnIndexOrThrow(_stmt, "attachmentJson")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfUnsent: Int = getColumnIndexOrThrow(_stmt, "unsent")
        val _columnIndexOfViewOnce: Int = getColumnIndexOrThrow(_stmt, "viewOnce")
        val _columnIndexOfViewed: Int = getColumnIndexOrThrow(_stmt, "viewed")
        val _columnIndexOfPreviewUrl: Int = getColumnIndexOrThrow(_stmt, "previewUrl")
        val _columnIndexOfPreviewTitle: Int = getColumnIndexOrThrow(_stmt, "previewTitle")
        val _columnIndexOfPreviewDesc: Int = getColumnIndexOrThrow(_stmt, "previewDesc")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConvId: String
          _tmpConvId = _stmt.getText(_columnIndexOfConvId)
          val _tmpSenderUid: String
          _tmpSenderUid = _stmt.getText(_columnIndexOfSenderUid)
          val _tmpMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfMine).toInt()
          _tmpMine = _tmp != 0
          val _tmpKind: MsgKind
          _tmpKind = __converters.kind(_stmt.getText(_columnIndexOfKind))
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpSentAt: Long
          _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          val _tmpStatus: MsgStatus
          _tmpStatus = __converters.status(_stmt.getText(_columnIndexOfStatus))
          val _tmpEdited: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfEdited).toInt()
          _tmpEdited = _tmp_1 != 0
          val _tmpQuoteId: String?
          if (_stmt.isNull(_columnIndexOfQuoteId)) {
            _tmpQuoteId = null
          } else {
            _tmpQuoteId = _stmt.getText(_columnIndexOfQuoteId)
          }
          val _tmpQuoteSender: String?
          if (_stmt.isNull(_columnIndexOfQuoteSender)) {
            _tmpQuoteSender = null
          } else {
            _tmpQuoteSender = _stmt.getText(_columnIndexOfQuoteSender)
          }
          val _tmpQuoteText: String?
          if (_stmt.isNull(_columnIndexOfQuoteText)) {
            _tmpQuoteText = null
          } else {
            _tmpQuoteText = _stmt.getText(_columnIndexOfQuoteText)
          }
          val _tmpExpiresIn: Int
          _tmpExpiresIn = _stmt.getLong(_columnIndexOfExpiresIn).toInt()
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpAttachmentJson: String?
          if (_stmt.isNull(_columnIndexOfAttachmentJson)) {
            _tmpAttachmentJson = null
          } else {
            _tmpAttachmentJson = _stmt.getText(_columnIndexOfAttachmentJson)
          }
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpUnsent: Boolean
          _tmpUnsent = _stmt.getLong(_columnIndexOfUnsent).toInt() != 0
          val _tmpViewOnce: Boolean
          _tmpViewOnce = _stmt.getLong(_columnIndexOfViewOnce).toInt() != 0
          val _tmpViewed: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfViewed).toInt()
          _tmpViewed = _tmp_2 != 0
          val _tmpPreviewUrl: String?
          if (_stmt.isNull(_columnIndexOfPreviewUrl)) {
            _tmpPreviewUrl = null
          } else {
            _tmpPreviewUrl = _stmt.getText(_columnIndexOfPreviewUrl)
          }
          val _tmpPreviewTitle: String?
          if (_stmt.isNull(_columnIndexOfPreviewTitle)) {
            _tmpPreviewTitle = null
          } else {
            _tmpPreviewTitle = _stmt.getText(_columnIndexOfPreviewTitle)
          }
          val _tmpPreviewDesc: String?
          if (_stmt.isNull(_columnIndexOfPreviewDesc)) {
            _tmpPreviewDesc = null
          } else {
            _tmpPreviewDesc = _stmt.getText(_columnIndexOfPreviewDesc)
          }
          _item = MessageEntity(_tmpId,_tmpConvId,_tmpSenderUid,_tmpMine,_tmpKind,_tmpBody,_tmpSentAt,_tmpReceivedAt,_tmpStatus,_tmpEdited,_tmpQuoteId,_tmpQuoteSender,_tmpQuoteText,_tmpExpiresIn,_tmpExpiresAt,_tmpAttachmentJson,_tmpLocalPath,_tmpUnsent,_tmpViewOnce,_tmpViewed,_tmpPreviewUrl,_tmpPreviewTitle,_tmpPreviewDesc)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same filter as undelivered without the convId term. DISTINCT returns each
   * conversation once: three matching messages in conversation A and one in B give A and B once
   * each, in no set order.
   */
  public override suspend fun convsWithUndelivered(since: Long): List<String> {
    val _sql: String = "SELECT DISTINCT convId FROM messages WHERE mine = 1 AND status = 'SENT' AND kind != 'SYSTEM' AND sentAt > ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // since is the only parameter; the strict > excludes messages whose sentAt equals it.
        _stmt.bindLong(_argIndex, since)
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

  /**
   * Returns messages whose expiresAt is at or before now. The comparison is inclusive, so
   * expiresAt 1000 matches when now is 1000. Rows without an expiry never match, and the order is
   * not defined.
   */
  public override suspend fun expired(now: Long): List<MessageEntity> {
    val _sql: String = "SELECT * FROM messages WHERE expiresAt IS NOT NULL AND expiresAt <= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // now is bound as the only parameter.
        _stmt.bindLong(_argIndex, now)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConvId: Int = getColumnIndexOrThrow(_stmt, "convId")
        val _columnIndexOfSenderUid: Int = getColumnIndexOrThrow(_stmt, "senderUid")
        val _columnIndexOfMine: Int = getColumnIndexOrThrow(_stmt, "mine")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfEdited: Int = getColumnIndexOrThrow(_stmt, "edited")
        val _columnIndexOfQuoteId: Int = getColumnIndexOrThrow(_stmt, "quoteId")
        val _columnIndexOfQuoteSender: Int = getColumnIndexOrThrow(_stmt, "quoteSender")
        val _columnIndexOfQuoteText: Int = getColumnIndexOrThrow(_stmt, "quoteText")
        val _columnIndexOfExpiresIn: Int = getColumnIndexOrThrow(_stmt, "expiresIn")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfAttachmentJson: Int = getColumnIndexOrThrow(_stmt, "attachmentJson")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfUnsent: Int = getColumnIndexOrThrow(_stmt, "unsent")
        val _columnIndexOfViewOnce: Int = getColumnIndexOrThrow(_stmt, "viewOnce")
        val _columnIndexOfViewed: Int = getColumnIndexOrThrow(_stmt, "viewed")
        val _columnIndexOfPreviewUrl: Int = getColumnIndexOrThrow(_stmt, "previewUrl")
        val _columnIndexOfPreviewTitle: Int = getColumnIndexOrThrow(_stmt, "previewTitle")
        val _columnIndexOfPreviewDesc: Int = getColumnIndexOrThrow(_stmt, "previewDesc")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConvId: String
          _tmpConvId = _stmt.getText(_columnIndexOfConvId)
          val _tmpSenderUid: String
          _tmpSenderUid = _stmt.getText(_columnIndexOfSenderUid)
          val _tmpMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfMine).toInt()
          _tmpMine = _tmp != 0
          val _tmpKind: MsgKind
          _tmpKind = __converters.kind(_stmt.getText(_columnIndexOfKind))
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpSentAt: Long
          _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          val _tmpStatus: MsgStatus
          _tmpStatus = __converters.status(_stmt.getText(_columnIndexOfStatus))
          val _tmpEdited: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfEdited).toInt()
          _tmpEdited = _tmp_1 != 0
          val _tmpQuoteId: String?
          if (_stmt.isNull(_columnIndexOfQuoteId)) {
            _tmpQuoteId = null
          } else {
            _tmpQuoteId = _stmt.getText(_columnIndexOfQuoteId)
          }
          val _tmpQuoteSender: String?
          if (_stmt.isNull(_columnIndexOfQuoteSender)) {
            _tmpQuoteSender = null
          } else {
            _tmpQuoteSender = _stmt.getText(_columnIndexOfQuoteSender)
          }
          val _tmpQuoteText: String?
          if (_stmt.isNull(_columnIndexOfQuoteText)) {
            _tmpQuoteText = null
          } else {
            _tmpQuoteText = _stmt.getText(_columnIndexOfQuoteText)
          }
          val _tmpExpiresIn: Int
          _tmpExpiresIn = _stmt.getLong(_columnIndexOfExpiresIn).toInt()
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpAttachmentJson: String?
          if (_stmt.isNull(_columnIndexOfAttachmentJson)) {
            _tmpAttachmentJson = null
          } else {
            _tmpAttachmentJson = _stmt.getText(_columnIndexOfAttachmentJson)
          }
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpUnsent: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfUnsent).toInt()
          _tmpUnsent = _tmp_2 != 0
          val _tmpViewOnce: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfViewOnce).toInt()
          _tmpViewOnce = _tmp_3 != 0
          val _tmpViewed: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfViewed).toInt()
          _tmpViewed = _tmp_4 != 0
          val _tmpPreviewUrl: String?
          if (_stmt.isNull(_columnIndexOfPreviewUrl)) {
            _tmpPreviewUrl = null
          } else {
            _tmpPreviewUrl = _stmt.getText(_columnIndexOfPreviewUrl)
          }
          val _tmpPreviewTitle: String?
          if (_stmt.isNull(_columnIndexOfPreviewTitle)) {
            _tmpPreviewTitle = null
          } else {
            _tmpPreviewTitle = _stmt.getText(_columnIndexOfPreviewTitle)
          }
          val _tmpPreviewDesc: String?
          if (_stmt.isNull(_columnIndexOfPreviewDesc)) {
            _tmpPreviewDesc = null
          } else {
            _tmpPreviewDesc = _stmt.getText(_columnIndexOfPreviewDesc)
          }
          _item = MessageEntity(_tmpId,_tmpConvId,_tmpSenderUid,_tmpMine,_tmpKind,_tmpBody,_tmpSentAt,_tmpReceivedAt,_tmpStatus,_tmpEdited,_tmpQuoteId,_tmpQuoteSender,_tmpQuoteText,_tmpExpiresIn,_tmpExpiresAt,_tmpAttachmentJson,_tmpLocalPath,_tmpUnsent,_tmpViewOnce,_tmpViewed,_tmpPreviewUrl,_tmpPreviewTitle,_tmpPreviewDesc)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the earliest expiresAt across all messages, or null when no message has an expiry.
   */
  public override suspend fun nextExpiry(): Long? {
    val _sql: String = "SELECT MIN(expiresAt) FROM messages WHERE expiresAt IS NOT NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // MIN over no rows still returns one row holding NULL, so the isNull branch yields null in
        // that case. The else branch covers a statement that returns no row at all.
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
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
   * Returns up to limit incoming messages of a conversation that are not 'READ', newest first.
   * With five unread messages and limit 3, it returns the three with the latest sentAt. A limit of
   * 0 gives an empty list, and in SQLite a negative LIMIT means no cap.
   */
  public override suspend fun recentUnread(convId: String, limit: Int): List<MessageEntity> {
    val _sql: String = "SELECT * FROM messages WHERE convId = ? AND mine = 0 AND status != 'READ' ORDER BY sentAt DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, convId)
        _argIndex = 2
        // limit is widened to Long and bound as parameter 2, after convId.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConvId: Int = getColumnIndexOrThrow(_stmt, "convId")
        val _columnIndexOfSenderUid: Int = getColumnIndexOrThrow(_stmt, "senderUid")
        val _columnIndexOfMine: Int = getColumnIndexOrThrow(_stmt, "mine")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfEdited: Int = getColumnIndexOrThrow(_stmt, "edited")
        val _columnIndexOfQuoteId: Int = getColumnIndexOrThrow(_stmt, "quoteId")
        val _columnIndexOfQuoteSender: Int = getColumnIndexOrThrow(_stmt, "quoteSender")
        val _columnIndexOfQuoteText: Int = getColumnIndexOrThrow(_stmt, "quoteText")
        val _columnIndexOfExpiresIn: Int = getColumnIndexOrThrow(_stmt, "expiresIn")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfAttachmentJson: Int = getColumnIndexOrThrow(_stmt, "attachmentJson")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfUnsent: Int = getColumnIndexOrThrow(_stmt, "unsent")
        val _columnIndexOfViewOnce: Int = getColumnIndexOrThrow(_stmt, "viewOnce")
        val _columnIndexOfViewed: Int = getColumnIndexOrThrow(_stmt, "viewed")
        val _columnIndexOfPreviewUrl: Int = getColumnIndexOrThrow(_stmt, "previewUrl")
        val _columnIndexOfPreviewTitle: Int = getColumnIndexOrThrow(_stmt, "previewTitle")
        val _columnIndexOfPreviewDesc: Int = getColumnIndexOrThrow(_stmt, "previewDesc")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConvId: String
          _tmpConvId = _stmt.getText(_columnIndexOfConvId)
          val _tmpSenderUid: String
          _tmpSenderUid = _stmt.getText(_columnIndexOfSenderUid)
          val _tmpMine: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfMine).toInt()
          _tmpMine = _tmp != 0
          val _tmpKind: MsgKind
          _tmpKind = __converters.kind(_stmt.getText(_columnIndexOfKind))
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpSentAt: Long
          _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          val _tmpStatus: MsgStatus
          _tmpStatus = __converters.status(_stmt.getText(_columnIndexOfStatus))
          val _tmpEdited: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfEdited).toInt()
          _tmpEdited = _tmp_1 != 0
          val _tmpQuoteId: String?
          if (_stmt.isNull(_columnIndexOfQuoteId)) {
            _tmpQuoteId = null
          } else {
            _tmpQuoteId = _stmt.getText(_columnIndexOfQuoteId)
          }
          val _tmpQuoteSender: String?
          if (_stmt.isNull(_columnIndexOfQuoteSender)) {
            _tmpQuoteSender = null
          } else {
            _tmpQuoteSender = _stmt.getText(_columnIndexOfQuoteSender)
          }
          val _tmpQuoteText: String?
          if (_stmt.isNull(_columnIndexOfQuoteText)) {
            _tmpQuoteText = null
          } else {
            _tmpQuoteText = _stmt.getText(_columnIndexOfQuoteText)
          }
          val _tmpExpiresIn: Int
          _tmpExpiresIn = _stmt.getLong(_columnIndexOfExpiresIn).toInt()
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpAttachmentJson: String?
          if (_stmt.isNull(_columnIndexOfAttachmentJson)) {
            _tmpAttachmentJson = null
          } else {
            _tmpAttachmentJson = _stmt.getText(_columnIndexOfAttachmentJson)
          }
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpUnsent: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfUnsent).toInt()
          _tmpUnsent = _tmp_2 != 0
          val _tmpViewOnce: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfViewOnce).toInt()
          _tmpViewOnce = _tmp_3 != 0
          val _tmpViewed: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfViewed).toInt()
          _tmpViewed = _tmp_4 != 0
          val _tmpPreviewUrl: String?
          if (_stmt.isNull(_columnIndexOfPreviewUrl)) {
            _tmpPreviewUrl = null
          } else {
            _tmpPreviewUrl = _stmt.getText(_columnIndexOfPreviewUrl)
          }
          val _tmpPreviewTitle: String?
          if (_stmt.isNull(_columnIndexOfPreviewTitle)) {
            _tmpPreviewTitle = null
          } else {
            _tmpPreviewTitle = _stmt.getText(_columnIndexOfPreviewTitle)
          }
          val _tmpPreviewDesc: String?
          if (_stmt.isNull(_columnIndexOfPreviewDesc)) {
            _tmpPreviewDesc = null
          } else {
            _tmpPreviewDesc = _stmt.getText(_columnIndexOfPreviewDesc)
          }
          _item = MessageEntity(_tmpId,_tmpConvId,_tmpSenderUid,_tmpMine,_tmpKind,_tmpBody,_tmpSentAt,_tmpReceivedAt,_tmpStatus,_tmpEdited,_tmpQuoteId,_tmpQuoteSender,_tmpQuoteText,_tmpExpiresIn,_tmpExpiresAt,_tmpAttachmentJson,_tmpLocalPath,_tmpUnsent,_tmpViewOnce,_tmpViewed,_tmpPreviewUrl,_tmpPreviewTitle,_tmpPreviewDesc)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns all reactions on one message; the list is empty when there are none and its order is
   * not defined.
   */
  public override suspend fun reactions(msgId: String): List<ReactionEntity> {
    val _sql: String = "SELECT * FROM reactions WHERE msgId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, msgId)
        // Columns are resolved by name the same way observeReactions does.
        val _columnIndexOfMsgId: Int = getColumnIndexOrThrow(_stmt, "msgId")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfEmoji: Int = getColumnIndexOrThrow(_stmt, "emoji")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _result: MutableList<ReactionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReactionEntity
          val _tmpMsgId: String
          _tmpMsgId = _stmt.getText(_columnIndexOfMsgId)
          val _tmpUid: String
          _tmpUid = _stmt.getText(_columnIndexOfUid)
          val _tmpEmoji: String
          _tmpEmoji = _stmt.getText(_columnIndexOfEmoji)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          _item = ReactionEntity(_tmpMsgId,_tmpUid,_tmpEmoji,_tmpAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks the user's own messages with the given ids as 'DELIVERED'. The status guard only moves
   * rows from SENDING or SENT, so a message already READ is not moved back to DELIVERED.
   */
  public override suspend fun markDelivered(ids: List<String>) {
    // The SQL is built on each call because the number of placeholders depends on ids.size.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE messages SET status = \'DELIVERED\' WHERE id IN (")
    val _inputSize: Int = ids.size
    // Appends one placeholder per id, separated by commas: three ids give IN (?,?,?). An empty
    // list gives IN (), which SQLite accepts and which matches no row.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND mine = 1 AND status IN (\'SENDING\',\'SENT\')")
    val _sql: String = _stringBuilder.toString()
    // A write with isReadOnly false, run inside a transaction; Room tells observing Flows about
    // the changed messages table once it ends.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Ids are bound in list order starting at 1. A repeated id binds the same value twice and
        // updates its row once.
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // One step() runs the UPDATE. The count of changed rows is not read, so ids that match
        // nothing are ignored without error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same shape as markDelivered, but moves the user's own messages from SENDING, SENT or DELIVERED
   * to 'READ'. For ids a and b, where a is DELIVERED and b is already READ, only a changes.
   */
  public override suspend fun markReadByPeer(ids: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE messages SET status = \'READ\' WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND mine = 1 AND status IN (\'SENDING\',\'SENT\',\'DELIVERED\')")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the status of one message with no guard on its current value. Unlike markDelivered and
   * markReadByPeer, it can move a status to any value, including an earlier one.
   */
  public override suspend fun setStatus(id: String, status: MsgStatus) {
    val _sql: String = "UPDATE messages SET status = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The MsgStatus is converted to the same stored text that the literal comparisons in the
        // other queries rely on.
        _stmt.bindText(_argIndex, __converters.status(status))
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Replaces the body and sets edited = 1 only when both id and senderUid match. If sender differs
   * from the stored senderUid, nothing is updated and no error is raised.
   */
  public override suspend fun edit(
    id: String,
    sender: String,
    body: String,
  ) {
    val _sql: String = "UPDATE messages SET body = ?, edited = 1 WHERE id = ? AND senderUid = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds follow the placeholder order in the SQL (body, then id, then sender), which
        // differs from the order of the method's parameters.
        _stmt.bindText(_argIndex, body)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _argIndex = 3
        _stmt.bindText(_argIndex, sender)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * For the matching id and sender, sets body to an empty string, nulls attachmentJson and
   * localPath, and sets unsent = 1. Quote fields, preview fields, status and expiry are left as
   * they are.
   */
  public override suspend fun unsend(id: String, sender: String) {
    val _sql: String = "UPDATE messages SET body = '', attachmentJson = NULL, localPath = NULL, unsent = 1 WHERE id = ? AND senderUid = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _argIndex = 2
        _stmt.bindText(_argIndex, sender)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets or clears the expiry time. Passing null writes NULL, which takes the message out of
   * expired() and nextExpiry().
   */
  public override suspend fun setExpiry(id: String, at: Long?) {
    val _sql: String = "UPDATE messages SET expiresAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // A null argument binds SQL NULL explicitly, since bindLong needs a value.
        if (at == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, at)
        }
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets or clears the stored local path; a null path writes NULL.
   */
  public override suspend fun setLocalPath(id: String, path: String?) {
    val _sql: String = "UPDATE messages SET localPath = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (path == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, path)
        }
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets viewed = 1. Within this DAO, only update() can write it back to 0.
   */
  public override suspend fun markViewed(id: String) {
    val _sql: String = "UPDATE messages SET viewed = 1 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks every incoming message (mine = 0) in the conversation as 'READ', whatever its current
   * status, and leaves the user's own messages alone. Afterwards unreadIncomingIds and
   * recentUnread return nothing for that conversation.
   */
  public override suspend fun markAllRead(convId: String) {
    val _sql: String = "UPDATE messages SET status = 'READ' WHERE convId = ? AND mine = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, convId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes one message row. No reaction rows are deleted here; observeReactions stops returning
   * them because its subquery no longer finds the message id.
   */
  public override suspend fun delete(id: String) {
    val _sql: String = "DELETE FROM messages WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every message of the conversation in one statement. Reaction rows are handled the same
   * way as in delete().
   */
  public override suspend fun deleteAll(convId: String) {
    val _sql: String = "DELETE FROM messages WHERE convId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, convId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every reaction row for this uid on this message, all of them if more than one exists.
   */
  public override suspend fun unreact(
    msgId: String,
    uid: String,
  ) {
    // Binds msgId as parameter 1 and uid as parameter 2.
    val _sql: String = "DELETE FROM reactions WHERE msgId = ? AND uid = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, msgId)
        _argIndex = 2
        _stmt.bindText(_argIndex, uid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Room asks this list for converter classes the database must supply. It is empty because the
     * only converter used here, Converters, is created directly by this class.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
