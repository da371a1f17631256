package app.syretec.pip

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.syretec.pip.backup.BackupManager
import app.syretec.pip.backup.BackupWorker
import app.syretec.pip.backup.Drive
import app.syretec.pip.backup.Mnemonic
import app.syretec.pip.data.Prefs
import app.syretec.pip.di.Graph
import app.syretec.pip.ui.screens.BackupState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PipViewModel(app: Application) : AndroidViewModel(app) {

    val prefs = Prefs(app)

    var graph: Graph? = null
        private set
    private var driveToken: String? = prefs.driveToken

    var backup by mutableStateOf(BackupState(auto = prefs.autoBackup))
        private set
    val drive = Drive()
    private val mnemonic by lazy { Mnemonic(app) }

    val restoreWords: SnapshotStateList<String> = mutableStateListOf()
    var restoreBusy by mutableStateOf<String?>(null)
        private set
    var restoreError by mutableStateOf<String?>(null)
        private set

    /** Sets whether a conversation is hidden. */
    fun setHidden(convId: String, hidden: Boolean): Job = viewModelScope.launch(Dispatchers.IO) {
        graph?.messenger?.setHidden(convId, hidden)
    }

    /**
     * Deletes the account and the local media and database, then signs out.
     */
    fun deleteAccount(onDone: () -> Unit): Job = viewModelScope.launch {
        busy = true
        runCatching {
            withContext(Dispatchers.IO) {
                graph?.messenger?.deleteAccount()
            }
        }
        // Local data is removed even if the call above fails.
        val ctx = getApplication<Application>()
        java.io.File(ctx.filesDir, "media").deleteRecursively()
        ctx.deleteDatabase("pip.db")
        busy = false
        signOut()
        onDone()
    }

    /** Generates and stores a recovery phrase if there isn't one yet. */
    fun ensurePhrase() {
        val ctx = getApplication<Application>()
        if (BackupManager.phraseEntropy(ctx) != null) return
        val words = mnemonic.generate()
        // The freshly generated words must decode back to entropy, or the !! throws before
        // anything is stored.
        BackupManager.setPhraseEntropy(ctx, mnemonic.decode(words)!!)
        // A new phrase always starts unconfirmed.
        prefs.phraseConfirmed = false
        backup = backup.copy(phrase = words, confirmed = false)
    }

    /** Shows the stored recovery phrase. */
    fun showPhrase() {
        val e = BackupManager.phraseEntropy(getApplication()) ?: return
        // Showing the phrase again clears confirmed in the screen state only; the stored prefs
        // flag is left as it was.
        backup = backup.copy(phrase = mnemonic.encode(e), confirmed = false)
    }

    fun confirmPhrase() {
        prefs.phraseConfirmed = true
        backup = backup.copy(phrase = null, confirmed = true)
    }

    fun chooseAutoBackup(on: Boolean) {
        prefs.autoBackup = on
        backup = backup.copy(auto = on)
        BackupWorker.schedule(getApplication(), on)
    }

    /** Suggestions for the word field. */
    fun suggest(prefix: String): List<String> = mnemonic.suggestions(prefix)

    /**
     * i must already be a valid index. Any edit clears the last restore error.
     */
    fun setRestoreWord(i: Int, w: String) { restoreWords[i] = w; restoreError = null }

    fun driveReady(token: String) { driveToken = token; prefs.driveToken = token; refreshRemote() }

    fun refreshRemote() = viewModelScope.launch(Dispatchers.IO) {
        val tok = driveToken ?: return@launch
        val info = runCatching { drive.find(tok) }.getOrNull()
        // 5_242_880 bytes gives "5.0 MB · " plus the first ten characters of modified. The number
        // uses the default locale's decimal separator. A failed or empty lookup clears the remote
        // line.
        backup = backup.copy(remote = info?.let {
            "${"%.1f".format(it.size / 1_048_576.0)} MB · ${it.modified.take(10)}"
        })
    }

    /** Packs a backup into the cache directory and uploads it to Drive. */
    fun backUpNow() = viewModelScope.launch(Dispatchers.IO) {
        val ctx = getApplication<Application>()
        val tok = driveToken ?: run {
            backup = backup.copy(result = "Drive access needed first"); return@launch
        }
        val entropy = BackupManager.phraseEntropy(ctx) ?: run {
            backup = backup.copy(result = "No recovery phrase yet"); return@launch
        }
        // Without a graph, this returns without reporting a result.
        val uid = graph?.uid ?: return@launch
        backup = backup.copy(progress = "Packing…", result = null)
        try {
            // Each run reuses the same cache path, so a file left by a failed upload is
            // overwritten next time.
            val out = File(ctx.cacheDir, "backup.bin")
            val len = BackupManager.create(ctx, uid, entropy, out)
            // Both the success and failure paths fetch the graph for uid again once create has
            // run.
            graph = Graph.get(ctx, uid)
            backup = backup.copy(progress = "Uploading ${"%.1f".format(len/1_048_576.0)} MB…")
            drive.upload(tok, out)
            out.delete()
            // The timestamp is written only after the upload succeeds.
            prefs.lastBackupAt = System.currentTimeMillis()
            backup = backup.copy(progress = null, result = "Backed up.",
                backedUpAt = prefs.lastBackupAt)
            refreshRemote()
        } catch (t: Throwable) {
            graph = Graph.get(ctx, uid)
            backup = backup.copy(progress = null,
                result = "Backup failed: ${t.message}")
        }
    }

}
