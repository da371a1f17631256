/*
 * Declares the Room database over the listed entity tables and exposes one DAO accessor per area.
 * open builds the on-disk pip.db encrypted through SQLCipher with a passphrase from DbKey;
 * inMemory builds a transient instance with no passphrase that also permits queries on the main
 * thread.
 */
package app.syretec.pip.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

/**
 * Raising version without a migration makes open drop every table, Signal keys and pending
 * envelopes included, because of the destructive fallback.
 */
@Database(
    entities = [
        ContactEntity::class, ConversationEntity::class,
        MessageEntity::class, MemberEntity::class,
        SessionRow::class, PreKeyRow::class, SignedPreKeyRow::class,
        KyberPreKeyRow::class, SenderKeyRow::class, IdentityRow::class, KvRow::class,
        StickyStickerEntity::class, InstalledPackEntity::class,
        PendingEnvelopeRow::class
    ],
    version = 8,
    exportSchema = false
)
abstract class PipDatabase : RoomDatabase() {
    abstract fun contacts(): ContactDao
    abstract fun conversations(): ConversationDao
    abstract fun members(): MemberDao
    abstract fun messages(): MessageDao
    abstract fun signal(): SignalDao
    abstract fun stickers(): StickerDao
    abstract fun pending(): PendingDao

    companion object {
        fun open(context: Context): PipDatabase {
            System.loadLibrary("sqlcipher")  // load the SQLCipher native library before Room opens the DB
            // This passphrase keys SupportOpenHelperFactory, so a different value would fail to
            // open the existing pip.db.
            val pass = DbKey.passphrase(context)
            return Room.databaseBuilder(context, PipDatabase::class.java, "pip.db")
                .openHelperFactory(SupportOpenHelperFactory(pass))
                // Schema changes without a migration drop and recreate the store.
                .fallbackToDestructiveMigration(true)
                .build()
        }

        /**
         * No open helper factory is set, so this instance is unencrypted and its data is gone once
         * it closes.
         */
        fun inMemory(context: Context): PipDatabase =
            Room.inMemoryDatabaseBuilder(context, PipDatabase::class.java)
                .allowMainThreadQueries()
                .build()
    }
}
