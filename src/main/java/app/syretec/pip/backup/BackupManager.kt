package app.syretec.pip.backup

import android.content.Context
import app.syretec.pip.data.db.DbKey
import app.syretec.pip.di.Graph
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Builds an encrypted backup of the database, its passphrase and media, and restores one. */
object BackupManager {
    const val ENTROPY_SECRET = "backup_entropy"
    /**
     * 150 MiB = 157,286,400 bytes.
     */
    private const val MEDIA_CAP = 150L * 1024 * 1024

    fun phraseEntropy(context: Context): ByteArray? = DbKey.getSecret(context, ENTROPY_SECRET)
    fun setPhraseEntropy(context: Context, entropy: ByteArray?) = DbKey.putSecret(context, ENTROPY_SECRET, entropy)
    fun mnemonic(context: Context): Mnemonic = Mnemonic.load { context.assets.open("bip39_english.txt") }

    /** Seals a zip of meta, db passphrase, db and newest media (up to [MEDIA_CAP] bytes) into [out]; returns its size. */
    suspend fun create(context: Context, uid: String, entropy: ByteArray, out: File): Long = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val dbFile = app.getDatabasePath("pip.db")
        // Release the open database before its file is copied.
        Graph.clear()
        val plain = File(app.cacheDir, "backup-plain.zip")
        try {
            ZipOutputStream(plain.outputStream().buffered()).use { z ->
                z.putNextEntry(ZipEntry("meta.json")); z.write("""{"v":1,"uid":"$uid","at":${System.currentTimeMillis()}}""".encodeToByteArray()); z.closeEntry()
                z.putNextEntry(ZipEntry("db.pass")); z.write(DbKey.passphrase(app)); z.closeEntry()
                z.putNextEntry(ZipEntry("pip.db")); dbFile.inputStream().use { it.copyTo(z) }; z.closeEntry()
                var cap = MEDIA_CAP
                // Newest files are taken first. A file larger than the remaining budget is
                // skipped, but smaller older ones may still fit. For example, with 150 MiB, files
                // of 100, 60 and 40 MiB keep 100 and 40, leaving 10.
                File(app.filesDir, "media").walkTopDown().filter { it.isFile }.sortedByDescending { it.lastModified() }.forEach { f ->
                    if (f.length() <= cap) { cap -= f.length(); z.putNextEntry(ZipEntry("media/${f.relativeTo(File(app.filesDir,"media")).path}")); f.inputStream().use { i -> i.copyTo(z) }; z.closeEntry() }
                }
            }
            out.outputStream().buffered().use { o -> plain.inputStream().buffered().use { i -> BackupCrypto.encrypt(entropy, i, o) } }
            return@withContext out.length()
        } finally {
            // The unsealed zip holds the database passphrase, so it goes whether or not the backup
            // succeeded; the database is reopened either way.
            plain.delete()
            Graph.get(app, uid)
        }
    }

    /** Decrypts [sealed], installs its db, passphrase and media, and returns the uid stored in its meta. */
    suspend fun restore(context: Context, entropy: ByteArray, sealed: File): String = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val plain = File(app.cacheDir, "restore-plain.zip")
        // Decrypting comes before anything is cleared or deleted, so if it throws, the existing
        // database and media are left as they were.
        plain.outputStream().buffered().use { o -> sealed.inputStream().buffered().use { i -> BackupCrypto.decrypt(entropy, i, o) } }
        // Closes the open database before its files are deleted and replaced.
        Graph.clear()
        var uid = ""
        val media = File(app.filesDir, "media"); media.deleteRecursively(); media.mkdirs()
        val dbFile = app.getDatabasePath("pip.db")
        // Removes the old WAL, shared-memory and journal files too, so SQLite does not apply stale
        // sidecar data to the restored database.
        listOf(dbFile, File(dbFile.path + "-wal"), File(dbFile.path + "-shm"), File(dbFile.path + "-journal")).forEach { f -> f.delete() }
        try {
            ZipInputStream(plain.inputStream().buffered()).use { z ->
                var e = z.nextEntry
                while (e != null) {
                    when {
                        // uid stays empty if meta.json is missing or has no uid field.
                        e.name == "meta.json" -> uid = Regex("\"uid\":\"([^\"]+)\"").find(z.readBytes().decodeToString())?.groupValues?.get(1) ?: ""
                        e.name == "db.pass" -> DbKey.replace(app, z.readBytes())
                        e.name == "pip.db" -> { dbFile.parentFile?.mkdirs(); dbFile.outputStream().use { z.copyTo(it) } }
                        e.name.startsWith("media/") -> {
                            val f = File(media, e.name.removePrefix("media/"))
                            // Skip entries that would land outside the media directory.
                            if (f.canonicalPath.startsWith(media.canonicalPath + File.separator)) { f.parentFile?.mkdirs(); f.outputStream().use { z.copyTo(it) } }
                        }
                    }
                    e = z.nextEntry
                }
            }
        } finally {
            plain.delete()
        }
        uid
    }
}
