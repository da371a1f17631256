package app.syretec.pip

import android.app.Application

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.syretec.pip.backup.BackupManager
import app.syretec.pip.billing.Billing
import app.syretec.pip.model.AvatarInfo
import app.syretec.pip.ui.screens.DarkMode
import app.syretec.pip.ui.theme.LookIcons
import app.syretec.pip.ui.theme.LookId
import app.syretec.pip.ui.theme.Looks

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PipViewModel(application: Application) : AndroidViewModel(application) {
    val billing: Billing by lazy { Billing(application, prefs) }

    fun restoreNow(onDone: () -> Unit) = viewModelScope.launch(Dispatchers.IO) {
        // With no Drive token the restore ends quietly and shows no error.
        val ctx = getApplication<Application>(); val t = driveToken ?: return@launch
        // A phrase that does not decode is rejected here, before anything is downloaded.
        val entropy = mnemonic.decode(restoreWords.toList())
            ?: run { setRestoreError("That phrase isn't right. Check each word."); return@launch }
        setRestoreBusy("Downloading…"); setRestoreError(null)
        try {
            val f = drive.find(t) ?: error("No backup in Drive")
            val tmp = java.io.File(ctx.cacheDir, "restore.bin")
            drive.download(t, f.id, tmp)
            setRestoreBusy("Unpacking…")
            val s = BackupManager.restore(ctx, entropy, tmp)
            tmp.delete()
            BackupManager.setPhraseEntropy(ctx, entropy); prefs.phraseConfirmed = true
            val uid = graph?.uid ?: profile?.uid
            // An empty owner id in the backup skips the check, and so does having no known local
            // uid.
            if (s.isNotEmpty() && uid != null && s != uid) {
                error("That backup belongs to a different account")
            }
            setRestoreBusy(null)
            withContext(Dispatchers.Main) { onDone() }
        } catch (e: Throwable) {
            setRestoreBusy(null)
            // A failed AEAD tag check means the key from the phrase does not open this backup, so
            // it is reported as a wrong phrase; matching the message text also catches cases where
            // that exception arrives wrapped.
            setRestoreError(if (e.message?.contains("Tag mismatch") == true || e is javax.crypto.AEADBadTagException)
                "Wrong phrase for this backup." else "Restore failed: ${e.message}")
        }
    }

    fun chooseLook(id: LookId) {
        val look = Looks.byId(id)
        // Paid looks need supporter status, but debug builds unlock every look.
        if (look.free || prefs.supporter || BuildConfig.DEBUG) {
            setLookId(id); prefs.look = id
            viewModelScope.launch(Dispatchers.IO) {
                // An icon switch failure is ignored; the look is already saved.
                runCatching { LookIcons.apply(getApplication(), id) }
            }
        }
    }

    var haptics by mutableStateOf(prefs.haptics); private set

    var linkPreviews by mutableStateOf(prefs.linkPreviews); private set

    fun chooseHaptics(v: Boolean) { haptics = v; prefs.haptics = v }

    fun chooseLinkPreviews(v: Boolean) { linkPreviews = v; prefs.linkPreviews = v }

    /** Own avatar; a photo path carries a timestamp query so a replaced photo is reloaded. */
    var myAvatar by mutableStateOf(AvatarInfo(null, null, prefs.avatarPath, prefs.avatarEmoji)); private set

    fun setAvatarEmoji(e: String?) {
        prefs.avatarEmoji = e
        myAvatar = myAvatar.copy(emoji = e)
        viewModelScope.launch(Dispatchers.IO) { graph?.messenger?.broadcastProfile() }
    }
    fun setAvatarPhoto(uri: android.net.Uri): Job = viewModelScope.launch(Dispatchers.IO) {
        val prepared = app.syretec.pip.media.ImageUtil.prepareImage(getApplication(), uri, 256, 85)
            ?: return@launch
        val f = java.io.File(getApplication<Application>().filesDir, "media/me.webp")
        f.parentFile.let { it?.mkdirs() }
        f.writeBytes(prepared.bytes)
        prefs.avatarPath = f.absolutePath
        // The timestamp changes on each upload, so the new photo is reloaded; prefs keep the plain
        // path.
        myAvatar = myAvatar.copy(
            path = f.absolutePath + "?" + System.currentTimeMillis()  // cache-bust
        )
        graph?.messenger?.broadcastProfile()
    }

    /** Appearance mode. */
    fun chooseDarkMode(m: DarkMode) {
        darkMode = m
        prefs.darkMode = m
    }

}
