package app.syretec.pip

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.syretec.pip.data.Prefs
import app.syretec.pip.data.db.MsgKind
import app.syretec.pip.data.db.StickerEntity
import app.syretec.pip.di.Graph
import app.syretec.pip.engine.Messenger
import app.syretec.pip.media.ImageUtil
import app.syretec.pip.model.Conversation
import app.syretec.pip.model.Message
import app.syretec.pip.stickers.Gif
import app.syretec.pip.stickers.Giphy
import app.syretec.pip.ui.screens.StickerUi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.io.File
import java.util.UUID

class PipViewModel(application: Application) : AndroidViewModel(application) {

    val giphy = Giphy()

    /** Fetch a Giphy GIF's bytes and send it as a GIF attachment. */
    fun sendGif(convId: String, g: Gif): Job = viewModelScope.launch(Dispatchers.IO) {
        val bytes = giphy.fetch(g.gifUrl)
        // A failed fetch only sets mediaError; nothing is sent.
        if (bytes == null) { mediaError = "Couldn't fetch that GIF"; return@launch }
        graph?.messenger?.sendAttachment(convId, Messenger.Outgoing(
            bytes, "image/gif", MsgKind.GIF, width = g.width, height = g.height,
        ))
    }

    /** Turn a picked image into a sticker and store it in the sticker library. */
    fun makeSticker(uri: Uri): Job = viewModelScope.launch(Dispatchers.IO) {
        val g = graph ?: return@launch
        val prepared = ImageUtil.prepareSticker(getApplication(), uri)
        if (prepared == null) { mediaError = "Couldn't read that image"; return@launch }
        val id = UUID.randomUUID().toString()
        val file = File(getApplication<Application>().filesDir, "media/stickers/$id.webp")
        file.parentFile?.mkdirs()
        // The file is written before the row is stored, so if the write throws, no row is added.
        file.writeBytes(prepared.bytes)
        g.db.stickers().put(
            StickerEntity(id = id, localPath = file.absolutePath, createdAt = System.currentTimeMillis())
        )
    }

    /** Copy the image attached to this message into the sticker library. */
    fun saveSticker(msgId: String): Job = viewModelScope.launch(Dispatchers.IO) {
        val g = graph ?: return@launch
        val att = g.db.messages().get(msgId)?.localPath ?: return@launch
        // A fresh id on every call means saving the same message twice gives two separate
        // stickers.
        val id = UUID.randomUUID().toString()
        val file = File(getApplication<Application>().filesDir, "media/stickers/$id.webp")
        file.parentFile?.mkdirs()
        File(att).copyTo(file, overwrite = true)
        g.db.stickers().put(
            StickerEntity(id = id, localPath = file.absolutePath, emoji = "Saved", createdAt = System.currentTimeMillis())
        )
    }

    fun deleteSticker(id: String): Job = viewModelScope.launch(Dispatchers.IO) {
        graph?.db?.stickers()?.delete(id)
    }

    /** Send a saved sticker image file in the chat as a 512x512 webp attachment. */
    fun sendSticker(convId: String, st: StickerUi): Job = viewModelScope.launch(Dispatchers.IO) {
        // The size is always sent as 512x512, whatever the file holds.
        graph?.messenger?.sendAttachment(convId, Messenger.Outgoing(
            File(st.path).readBytes(), "image/webp", MsgKind.STICKER, width = 512, height = 512,
        ))
    }

    /** Live stream of one message, looked up within its conversation. */
    fun message(msgId: String): Flow<Message?> {
        // Without a graph the caller gets one null and nothing more.
        val g = graph ?: return flowOf(null)
        return flow {
            val entity = g.db.messages().get(msgId)
            if (entity == null) { emit(null); return@flow }
            // The conversation id is looked up once. After that the flow follows that
            // conversation's list and emits null whenever the message is not in it.
            emitAll(messages(entity.convId).map { list -> list.firstOrNull { it.id == msgId } })
        }
    }

    var graph: Graph? = null
        private set
    private var currentChat: String? = null
    private var backgroundedAt: Long = 0L

    private val prefs = Prefs(application)
    /**
     * Snapshot state is used for the privacy flags so the UI recomposes
     * as soon as one of them changes.
     */
    var appLock by mutableStateOf(prefs.appLock)
        private set
    /**
     * Turning app lock off also clears locked, so a screen already locked is released.
     */
    fun chooseAppLock(v: Boolean) { appLock = v; prefs.appLock = v; if (!v) locked = false }

    /** Seconds in the background before the app re-locks. 0 ⇒ immediately. */
    var lockAfter by mutableStateOf(prefs.lockAfter)
        private set
    fun chooseLockAfter(sec: Int) { lockAfter = sec; prefs.lockAfter = sec }

    var blockScreenshots by mutableStateOf(prefs.blockScreenshots)
        private set
    fun chooseBlockScreenshots(v: Boolean) { blockScreenshots = v; prefs.blockScreenshots = v }

    var readReceipts by mutableStateOf(prefs.readReceipts)
        private set
    fun chooseReadReceipts(v: Boolean) { readReceipts = v; prefs.readReceipts = v }

    var typingIndicators by mutableStateOf(prefs.typingIndicators)
        private set
    fun chooseTypingIndicators(v: Boolean) { typingIndicators = v; prefs.typingIndicators = v }

    var locked by mutableStateOf(false)
        private set

    // Hidden conversations stay concealed until hiddenUnlocked() is called,
    // and are re-locked whenever the app goes to the background.
    var hiddenUnlocked by mutableStateOf(false)
        private set

    fun onBackground() {
        graph?.setForeground(false)
        // onForeground() measures the time away from this timestamp.
        backgroundedAt = System.currentTimeMillis()
        hiddenUnlocked = false                         // re-lock hidden conversations on background
    }

    fun onForeground() {
        graph?.setForeground(true)
        currentChat?.let { opened(it) }
        // backgroundedAt is 0 only before the first onBackground(), so a fresh start locks at
        // once. lockAfter is in seconds: 30 gives 30_000 ms, and the app locks only if it was away
        // longer than that.
        if (appLock && (backgroundedAt == 0L || System.currentTimeMillis() - backgroundedAt > lockAfter * 1000L)) {
            locked = true
        }
    }

    fun unlocked() { locked = false }

    /** Reveal the hidden conversations. */
    fun hiddenUnlocked() { hiddenUnlocked = true }

    /**
     * graph is read once, on first access. If it is still null then, this flow stays an empty list
     * for the life of the view model.
     */
    val hiddenConversations: StateFlow<List<Conversation>> by lazy {
        (graph?.hiddenConversations() ?: flowOf(emptyList()))
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    }

}
