/*
 * Provides the Room-backed implementation of PipDatabase. It hands out seven DAOs, each built
 * lazily over this database. It also supplies the open delegate that creates, drops and checks
 * fourteen entity tables plus Room's master table. When a connection opens, Room uses the
 * delegate: createAllTables builds the schema on an empty file, onOpen starts invalidation
 * tracking, and onValidateSchema compares the expected shape of every table with what the file
 * holds. The table names are listed in four places: create, drop, tracker and clear. They are kept
 * in the same order, so a new table must be added to every list.
 */
package app.syretec.pip.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

/**
 * Silences these warning categories for the whole class; it has no effect on behavior at run time.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class PipDatabase_Impl : PipDatabase() {
  /**
   * Each DAO sits behind Kotlin's default lazy, which is synchronized, so concurrent first calls
   * still build one instance. That instance is created on the first accessor call and then reused,
   * and every DAO receives this database object as its owner.
   */
  private val _conversationDao: Lazy<ConversationDao> = lazy {
    ConversationDao_Impl(this)
  }

  private val _memberDao: Lazy<MemberDao> = lazy {
    MemberDao_Impl(this)
  }

  private val _messageDao: Lazy<MessageDao> = lazy {
    MessageDao_Impl(this)
  }

  private val _contactDao: Lazy<ContactDao> = lazy {
    ContactDao_Impl(this)
  }

  private val _signalDao: Lazy<SignalDao> = lazy {
    SignalDao_Impl(this)
  }

  private val _pendingDao: Lazy<PendingDao> = lazy {
    PendingDao_Impl(this)
  }

  private val _stickerDao: Lazy<StickerDao> = lazy {
    StickerDao_Impl(this)
  }

  /**
   * Room calls this while opening the database to get the delegate that knows how to create, drop
   * and validate this exact schema.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is schema version 3. The first identity string is the same value that
    // createAllTables writes into room_master_table. On open, Room compares the stored hash with
    // these strings and refuses a file whose hash matches neither.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3, "ee9931e622b82450d14c04c8d4676bd6", "19dbb123176ee0df5818f61118373075") {
      // Runs against an empty database. Each table is created before any index on it. IF NOT
      // EXISTS lets a repeated run skip tables that already exist instead of failing.
      public override fun createAllTables(connection: SQLiteConnection) {
        // id is the text primary key. Only peerUid, distributionId and lastSenderUid may be NULL.
        // Every other column is NOT NULL with no default, so each insert must supply a value for
        // all of them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `conversations` (`id` TEXT NOT NULL, `type` TEXT NOT NULL, `title` TEXT NOT NULL, `peerUid` TEXT, `distributionId` TEXT, `createdAt` INTEGER NOT NULL, `lastAt` INTEGER NOT NULL, `lastPreview` TEXT NOT NULL, `lastSenderUid` TEXT, `unread` INTEGER NOT NULL, `muted` INTEGER NOT NULL, `pinned` INTEGER NOT NULL, `hidden` INTEGER NOT NULL, `archived` INTEGER NOT NULL, `disappearSeconds` INTEGER NOT NULL, `myRole` TEXT NOT NULL, `draft` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // The composite key (convId, uid) allows one row per user per conversation, while the same
        // uid may appear in many conversations.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `members` (`convId` TEXT NOT NULL, `uid` TEXT NOT NULL, `role` TEXT NOT NULL, `joinedAt` INTEGER NOT NULL, `needsSenderKey` INTEGER NOT NULL, PRIMARY KEY(`convId`, `uid`))")
        // The primary key leads with convId, so it cannot serve a lookup by uid alone; this
        // separate index covers that case.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_members_uid` ON `members` (`uid`)")
        // Holds 23 columns. expiresIn is NOT NULL, but expiresAt may be NULL. The quote and
        // preview fields may also be NULL, so a row can have no quote and no link preview.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` TEXT NOT NULL, `convId` TEXT NOT NULL, `senderUid` TEXT NOT NULL, `mine` INTEGER NOT NULL, `kind` TEXT NOT NULL, `body` TEXT NOT NULL, `sentAt` INTEGER NOT NULL, `receivedAt` INTEGER NOT NULL, `status` TEXT NOT NULL, `edited` INTEGER NOT NULL, `quoteId` TEXT, `quoteSender` TEXT, `quoteText` TEXT, `expiresIn` INTEGER NOT NULL, `expiresAt` INTEGER, `attachmentJson` TEXT, `localPath` TEXT, `unsent` INTEGER NOT NULL, `viewOnce` INTEGER NOT NULL, `viewed` INTEGER NOT NULL, `previewUrl` TEXT, `previewTitle` TEXT, `previewDesc` TEXT, PRIMARY KEY(`id`))")
        // Column order matters: the index serves queries that fix convId and then filter or sort
        // by sentAt. The reverse order would not be covered.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_convId_sentAt` ON `messages` (`convId`, `sentAt`)")
        // Indexes expiresAt on its own, so queries that scan by expiry time do not need a full
        // table read.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_expiresAt` ON `messages` (`expiresAt`)")
        // The key (msgId, uid) keeps at most one reaction row per user per message. There is no
        // foreign key to messages, so deleting a message does not remove its reactions by itself.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `reactions` (`msgId` TEXT NOT NULL, `uid` TEXT NOT NULL, `emoji` TEXT NOT NULL, `at` INTEGER NOT NULL, PRIMARY KEY(`msgId`, `uid`))")
        // Keyed by uid. identityKey and both avatar fields may be NULL, while the verified,
        // blocked and identityChanged flags must always be present.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `contacts` (`uid` TEXT NOT NULL, `handle` TEXT NOT NULL, `name` TEXT NOT NULL, `identityKey` TEXT, `verified` INTEGER NOT NULL, `blocked` INTEGER NOT NULL, `identityChanged` INTEGER NOT NULL, `avatarPath` TEXT, `avatarEmoji` TEXT, PRIMARY KEY(`uid`))")
        // The sig_ tables store opaque BLOB records under a text address, an integer id or a text
        // key. None of them declares a secondary index.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sig_identities` (`address` TEXT NOT NULL, `key` BLOB NOT NULL, `trusted` INTEGER NOT NULL, PRIMARY KEY(`address`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sig_sessions` (`address` TEXT NOT NULL, `record` BLOB NOT NULL, PRIMARY KEY(`address`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sig_prekeys` (`id` INTEGER NOT NULL, `record` BLOB NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sig_signed_prekeys` (`id` INTEGER NOT NULL, `record` BLOB NOT NULL, PRIMARY KEY(`id`))")
        // Differs from the other prekey tables only by the NOT NULL used flag stored beside each
        // record.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sig_kyber_prekeys` (`id` INTEGER NOT NULL, `record` BLOB NOT NULL, `used` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sig_sender_keys` (`key` TEXT NOT NULL, `record` BLOB NOT NULL, PRIMARY KEY(`key`))")
        // A plain string key/value table; the primary key on k allows one value per key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `kv` (`k` TEXT NOT NULL, `v` TEXT NOT NULL, PRIMARY KEY(`k`))")
        // The column named from is a reserved SQL word. That is why it is backtick-quoted here,
        // and any hand-written query must quote it the same way.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_envelopes` (`id` TEXT NOT NULL, `from` TEXT NOT NULL, `type` INTEGER NOT NULL, `ciphertext` BLOB NOT NULL, `ts` INTEGER NOT NULL, `tries` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `stickers` (`id` TEXT NOT NULL, `path` TEXT NOT NULL, `pack` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Room's bookkeeping table, which holds one row that records the schema identity.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE overwrites that single row on a repeated run instead of failing on the
        // duplicate key.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ee9931e622b82450d14c04c8d4676bd6')")
      }

      // Drops the fourteen entity tables in the same order they are created. room_master_table is
      // left in place, and its row is rewritten by the next createAllTables.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `conversations`")
        connection.execSQL("DROP TABLE IF EXISTS `members`")
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `reactions`")
        connection.execSQL("DROP TABLE IF EXISTS `contacts`")
        connection.execSQL("DROP TABLE IF EXISTS `sig_identities`")
        connection.execSQL("DROP TABLE IF EXISTS `sig_sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `sig_prekeys`")
        connection.execSQL("DROP TABLE IF EXISTS `sig_signed_prekeys`")
        connection.execSQL("DROP TABLE IF EXISTS `sig_kyber_prekeys`")
        connection.execSQL("DROP TABLE IF EXISTS `sig_sender_keys`")
        connection.execSQL("DROP TABLE IF EXISTS `kv`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_envelopes`")
        connection.execSQL("DROP TABLE IF EXISTS `stickers`")
      }

      // Nothing extra is done after creation; the tables and master row come entirely from
      // createAllTables.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Starts the invalidation tracker on this connection. Without it, writes to the tracked
      // tables would not notify observers.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step, so the tables can be altered without leftover full-text
      // sync triggers getting in the way.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // No work is needed after migrations; checking the result is left to onValidateSchema.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table in creation order, builds the expected TableInfo and reads the live one
      // from the connection. It returns a failure on the first mismatch, and later tables are not
      // checked.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        // Column arguments are: name, type affinity, notNull, primary-key position (0 means not in
        // the key), default value and origin. For example, id is TEXT, not null and at key
        // position 1.
        val _columnsConversations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsConversations.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // notNull false here must match the missing NOT NULL on peerUid in the CREATE statement.
        // Changing either side alone makes validation fail.
        _columnsConversations.put("peerUid", TableInfo.Column("peerUid", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("distributionId", TableInfo.Column("distributionId", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("lastAt", TableInfo.Column("lastAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("lastPreview", TableInfo.Column("lastPreview", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("lastSenderUid", TableInfo.Column("lastSenderUid", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("unread", TableInfo.Column("unread", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("muted", TableInfo.Column("muted", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("pinned", TableInfo.Column("pinned", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("hidden", TableInfo.Column("hidden", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("archived", TableInfo.Column("archived", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("disappearSeconds", TableInfo.Column("disappearSeconds",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("myRole", TableInfo.Column("myRole", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("draft", TableInfo.Column("draft", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Both sets are left empty because conversations declares no foreign keys and no indices.
        val _foreignKeysConversations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesConversations: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoConversations: TableInfo = TableInfo("conversations", _columnsConversations,
            _foreignKeysConversations, _indicesConversations)
        // Reads the table as it actually exists in the open file, including columns, foreign keys
        // and indices, so it can be compared with the expected description.
        val _existingConversations: TableInfo = TableInfo.read(connection, "conversations")
        // TableInfo equality compares the column maps and the foreign-key and index sets. Any
        // difference in type, nullability or key position counts as a mismatch.
        if (!_infoConversations.equals(_existingConversations)) {
          // trimMargin strips everything up to and including each leading |. The message therefore
          // reads as the table and entity name, a line " Expected:", the expected TableInfo, a
          // blank line, " Found:" and the live TableInfo.
          return RoomOpenDelegate.ValidationResult(false,
              """
              |conversations(app.syretec.pip.data.db.ConversationEntity).
              | Expected:
              |""".trimMargin() + _infoConversations + """
              |
              | Found:
              |""".trimMargin() + _existingConversations)
        }
        // members is checked only once conversations has passed, because each failing table
        // returns immediately.
        val _columnsMembers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Key positions 1 and 2 must follow the order in PRIMARY KEY(convId, uid). Swapping them,
        // for example putting uid first, would make the read table differ.
        _columnsMembers.put("convId", TableInfo.Column("convId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMembers.put("uid", TableInfo.Column("uid", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMembers.put("role", TableInfo.Column("role", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMembers.put("joinedAt", TableInfo.Column("joinedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMembers.put("needsSenderKey", TableInfo.Column("needsSenderKey", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMembers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMembers: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are: name, unique flag (false here), column list and per-column sort
        // order. The name must equal the name used in CREATE INDEX.
        _indicesMembers.add(TableInfo.Index("index_members_uid", false, listOf("uid"),
            listOf("ASC")))
        val _infoMembers: TableInfo = TableInfo("members", _columnsMembers, _foreignKeysMembers,
            _indicesMembers)
        val _existingMembers: TableInfo = TableInfo.read(connection, "members")
        if (!_infoMembers.equals(_existingMembers)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |members(app.syretec.pip.data.db.MemberEntity).
              | Expected:
              |""".trimMargin() + _infoMembers + """
              |
              | Found:
              |""".trimMargin() + _existingMembers)
        }
        // messages is the widest table. All 23 columns and both indices must match for the check
        // to pass.
        val _columnsMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMessages.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("convId", TableInfo.Column("convId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("senderUid", TableInfo.Column("senderUid", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("mine", TableInfo.Column("mine", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("body", TableInfo.Column("body", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("sentAt", TableInfo.Column("sentAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("receivedAt", TableInfo.Column("receivedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("edited", TableInfo.Column("edited", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("quoteId", TableInfo.Column("quoteId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("quoteSender", TableInfo.Column("quoteSender", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("quoteText", TableInfo.Column("quoteText", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // expiresIn is not null while expiresAt is nullable, matching the CREATE statement: a row
        // may have a lifetime without a fixed expiry moment.
        _columnsMessages.put("expiresIn", TableInfo.Column("expiresIn", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("expiresAt", TableInfo.Column("expiresAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("attachmentJson", TableInfo.Column("attachmentJson", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("localPath", TableInfo.Column("localPath", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("unsent", TableInfo.Column("unsent", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("viewOnce", TableInfo.Column("viewOnce", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("viewed", TableInfo.Column("viewed", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("previewUrl", TableInfo.Column("previewUrl", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("previewTitle", TableInfo.Column("previewTitle", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("previewDesc", TableInfo.Column("previewDesc", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        // The column list ["convId", "sentAt"] with orders ["ASC", "ASC"] mirrors the composite
        // index. Listing the columns in another order would not equal the live index.
        _indicesMessages.add(TableInfo.Index("index_messages_convId_sentAt", false, listOf("convId",
            "sentAt"), listOf("ASC", "ASC")))
        _indicesMessages.add(TableInfo.Index("index_messages_expiresAt", false, listOf("expiresAt"),
            listOf("ASC")))
        val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages,
            _foreignKeysMessages, _indicesMessages)
        val _existingMessages: TableInfo = TableInfo.read(connection, "messages")
        if (!_infoMessages.equals(_existingMessages)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |messages(app.syretec.pip.data.db.MessageEntity).
              | Expected:
              |""".trimMargin() + _infoMessages + """
              |
              | Found:
              |""".trimMargin() + _existingMessages)
        }
        // The reactions key again uses positions 1 and 2, in the order msgId then uid.
        val _columnsReactions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsReactions.put("msgId", TableInfo.Column("msgId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReactions.put("uid", TableInfo.Column("uid", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReactions.put("emoji", TableInfo.Column("emoji", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReactions.put("at", TableInfo.Column("at", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReactions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesReactions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoReactions: TableInfo = TableInfo("reactions", _columnsReactions,
            _foreignKeysReactions, _indicesReactions)
        val _existingReactions: TableInfo = TableInfo.read(connection, "reactions")
        if (!_infoReactions.equals(_existingReactions)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |reactions(app.syretec.pip.data.db.ReactionEntity).
              | Expected:
              |""".trimMargin() + _infoReactions + """
              |
              | Found:
              |""".trimMargin() + _existingReactions)
        }
        // contacts has no indices, so only its nine columns take part in the comparison.
        val _columnsContacts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsContacts.put("uid", TableInfo.Column("uid", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("handle", TableInfo.Column("handle", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("identityKey", TableInfo.Column("identityKey", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("verified", TableInfo.Column("verified", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("blocked", TableInfo.Column("blocked", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("identityChanged", TableInfo.Column("identityChanged", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("avatarPath", TableInfo.Column("avatarPath", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("avatarEmoji", TableInfo.Column("avatarEmoji", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysContacts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesContacts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoContacts: TableInfo = TableInfo("contacts", _columnsContacts, _foreignKeysContacts,
            _indicesContacts)
        val _existingContacts: TableInfo = TableInfo.read(connection, "contacts")
        if (!_infoContacts.equals(_existingContacts)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |contacts(app.syretec.pip.data.db.ContactEntity).
              | Expected:
              |""".trimMargin() + _infoContacts + """
              |
              | Found:
              |""".trimMargin() + _existingContacts)
        }
        // key is declared BLOB here and in the CREATE statement. Changing the affinity on only one
        // side would fail this check.
        val _columnsSigIdentities: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSigIdentities.put("address", TableInfo.Column("address", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSigIdentities.put("key", TableInfo.Column("key", "BLOB", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSigIdentities.put("trusted", TableInfo.Column("trusted", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSigIdentities: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSigIdentities: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSigIdentities: TableInfo = TableInfo("sig_identities", _columnsSigIdentities,
            _foreignKeysSigIdentities, _indicesSigIdentities)
        val _existingSigIdentities: TableInfo = TableInfo.read(connection, "sig_identities")
        if (!_infoSigIdentities.equals(_existingSigIdentities)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |sig_identities(app.syretec.pip.data.db.IdentityRow).
              | Expected:
              |""".trimMargin() + _infoSigIdentities + """
              |
              | Found:
              |""".trimMargin() + _existingSigIdentities)
        }
        // The session, prekey and signed-prekey checks share one shape: a single key column at
        // position 1 and a not-null BLOB record.
        val _columnsSigSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSigSessions.put("address", TableInfo.Column("address", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSigSessions.put("record", TableInfo.Column("record", "BLOB", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSigSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSigSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSigSessions: TableInfo = TableInfo("sig_sessions", _columnsSigSessions,
            _foreignKeysSigSessions, _indicesSigSessions)
        val _existingSigSessions: TableInfo = TableInfo.read(connection, "sig_sessions")
        if (!_infoSigSessions.equals(_existingSigSessions)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |sig_sessions(app.syretec.pip.data.db.SessionRow).
              | Expected:
              |""".trimMargin() + _infoSigSessions + """
              |
              | Found:
              |""".trimMargin() + _existingSigSessions)
        }
        val _columnsSigPrekeys: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSigPrekeys.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSigPrekeys.put("record", TableInfo.Column("record", "BLOB", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSigPrekeys: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSigPrekeys: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSigPrekeys: TableInfo = TableInfo("sig_prekeys", _columnsSigPrekeys,
            _foreignKeysSigPrekeys, _indicesSigPrekeys)
        val _existingSigPrekeys: TableInfo = TableInfo.read(connection, "sig_prekeys")
        if (!_infoSigPrekeys.equals(_existingSigPrekeys)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |sig_prekeys(app.syretec.pip.data.db.PreKeyRow).
              | Expected:
              |""".trimMargin() + _infoSigPrekeys + """
              |
              | Found:
              |""".trimMargin() + _existingSigPrekeys)
        }
        val _columnsSigSignedPrekeys: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSigSignedPrekeys.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSigSignedPrekeys.put("record", TableInfo.Column("record", "BLOB", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSigSignedPrekeys: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSigSignedPrekeys: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSigSignedPrekeys: TableInfo = TableInfo("sig_signed_prekeys",
            _columnsSigSignedPrekeys, _foreignKeysSigSignedPrekeys, _indicesSigSignedPrekeys)
        val _existingSigSignedPrekeys: TableInfo = TableInfo.read(connection, "sig_signed_prekeys")
        if (!_infoSigSignedPrekeys.equals(_existingSigSignedPrekeys)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |sig_signed_prekeys(app.syretec.pip.data.db.SignedPreKeyRow).
              | Expected:
              |""".trimMargin() + _infoSigSignedPrekeys + """
              |
              | Found:
              |""".trimMargin() + _existingSigSignedPrekeys)
        }
        // The kyber prekey check includes the extra not-null used column, so that column must stay
        // declared as INTEGER NOT NULL.
        val _columnsSigKyberPrekeys: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSigKyberPrekeys.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSigKyberPrekeys.put("record", TableInfo.Column("record", "BLOB", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSigKyberPrekeys.put("used", TableInfo.Column("used", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSigKyberPrekeys: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSigKyberPrekeys: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSigKyberPrekeys: TableInfo = TableInfo("sig_kyber_prekeys",
            _columnsSigKyberPrekeys, _foreignKeysSigKyberPrekeys, _indicesSigKyberPrekeys)
        val _existingSigKyberPrekeys: TableInfo = TableInfo.read(connection, "sig_kyber_prekeys")
        if (!_infoSigKyberPrekeys.equals(_existingSigKyberPrekeys)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |sig_kyber_prekeys(app.syretec.pip.data.db.KyberPreKeyRow).
              | Expected:
              |""".trimMargin() + _infoSigKyberPrekeys + """
              |
              | Found:
              |""".trimMargin() + _existingSigKyberPrekeys)
        }
        val _columnsSigSenderKeys: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSigSenderKeys.put("key", TableInfo.Column("key", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSigSenderKeys.put("record", TableInfo.Column("record", "BLOB", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSigSenderKeys: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSigSenderKeys: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSigSenderKeys: TableInfo = TableInfo("sig_sender_keys", _columnsSigSenderKeys,
            _foreignKeysSigSenderKeys, _indicesSigSenderKeys)
        val _existingSigSenderKeys: TableInfo = TableInfo.read(connection, "sig_sender_keys")
        if (!_infoSigSenderKeys.equals(_existingSigSenderKeys)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |sig_sender_keys(app.syretec.pip.data.db.SenderKeyRow).
              | Expected:
              |""".trimMargin() + _infoSigSenderKeys + """
              |
              | Found:
              |""".trimMargin() + _existingSigSenderKeys)
        }
        // kv expects exactly two not-null TEXT columns, with k as the key.
        val _columnsKv: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsKv.put("k", TableInfo.Column("k", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsKv.put("v", TableInfo.Column("v", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysKv: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesKv: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoKv: TableInfo = TableInfo("kv", _columnsKv, _foreignKeysKv, _indicesKv)
        val _existingKv: TableInfo = TableInfo.read(connection, "kv")
        if (!_infoKv.equals(_existingKv)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |kv(app.syretec.pip.data.db.KvRow).
              | Expected:
              |""".trimMargin() + _infoKv + """
              |
              | Found:
              |""".trimMargin() + _existingKv)
        }
        // The map key and column name are the bare word from. Quoting applies only inside SQL
        // text, not to names compared by TableInfo.
        val _columnsPendingEnvelopes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPendingEnvelopes.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingEnvelopes.put("from", TableInfo.Column("from", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingEnvelopes.put("type", TableInfo.Column("type", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingEnvelopes.put("ciphertext", TableInfo.Column("ciphertext", "BLOB", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingEnvelopes.put("ts", TableInfo.Column("ts", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingEnvelopes.put("tries", TableInfo.Column("tries", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPendingEnvelopes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingEnvelopes: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPendingEnvelopes: TableInfo = TableInfo("pending_envelopes",
            _columnsPendingEnvelopes, _foreignKeysPendingEnvelopes, _indicesPendingEnvelopes)
        val _existingPendingEnvelopes: TableInfo = TableInfo.read(connection, "pending_envelopes")
        if (!_infoPendingEnvelopes.equals(_existingPendingEnvelopes)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |pending_envelopes(app.syretec.pip.data.db.PendingEnvelopeRow).
              | Expected:
              |""".trimMargin() + _infoPendingEnvelopes + """
              |
              | Found:
              |""".trimMargin() + _existingPendingEnvelopes)
        }
        // stickers is the last table checked; reaching its end means all fourteen tables matched.
        val _columnsStickers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsStickers.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStickers.put("path", TableInfo.Column("path", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStickers.put("pack", TableInfo.Column("pack", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsStickers.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStickers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStickers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoStickers: TableInfo = TableInfo("stickers", _columnsStickers, _foreignKeysStickers,
            _indicesStickers)
        val _existingStickers: TableInfo = TableInfo.read(connection, "stickers")
        if (!_infoStickers.equals(_existingStickers)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |stickers(app.syretec.pip.data.db.StickerEntity).
              | Expected:
              |""".trimMargin() + _infoStickers + """
              |
              | Found:
              |""".trimMargin() + _existingStickers)
        }
        // A passing result carries no message.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Both maps stay empty because no full-text shadow tables or views are declared. The listed
   * tables are the ones whose writes mark observers as stale, so a table left out here would never
   * notify them.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "conversations", "members",
        "messages", "reactions", "contacts", "sig_identities", "sig_sessions", "sig_prekeys",
        "sig_signed_prekeys", "sig_kyber_prekeys", "sig_sender_keys", "kv", "pending_envelopes",
        "stickers")
  }

  /**
   * Removes the rows of every listed table while keeping the tables themselves. The false flag
   * tells Room there are no foreign keys to handle, which matches the empty foreign-key sets in
   * onValidateSchema.
   */
  public override fun clearAllTables() {
    super.performClear(false, "conversations", "members", "messages", "reactions", "contacts",
        "sig_identities", "sig_sessions", "sig_prekeys", "sig_signed_prekeys", "sig_kyber_prekeys",
        "sig_sender_keys", "kv", "pending_envelopes", "stickers")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports. Room uses this
   * map to check that every required converter was supplied when the database was built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ConversationDao::class, ConversationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MemberDao::class, MemberDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MessageDao::class, MessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ContactDao::class, ContactDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SignalDao::class, SignalDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PendingDao::class, PendingDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(StickerDao::class, StickerDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set: no auto-migration specs are declared for this database.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      /**
       * Returns an empty list, so no automatic migrations are added from here.
       */
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the lazy value. The first call constructs the DAO, and every later call
   * on this database object gets that same instance.
   */
  public override fun conversations(): ConversationDao = _conversationDao.value

  public override fun members(): MemberDao = _memberDao.value

  public override fun messages(): MessageDao = _messageDao.value

  public override fun contacts(): ContactDao = _contactDao.value

  public override fun signal(): SignalDao = _signalDao.value

  public override fun pending(): PendingDao = _pendingDao.value

  /**
   * The sticker accessor follows the same pattern; its DAO, like the other six, is tied to this
   * database object for its lifetime.
   */
  public override fun stickers(): StickerDao = _stickerDao.value
}
