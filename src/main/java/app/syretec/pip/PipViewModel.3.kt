package app.syretec.pip

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.syretec.pip.di.Graph
import app.syretec.pip.model.Message
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PipViewModel(app: Application) : AndroidViewModel(app) {

    private var currentChat: String? = null
    private var graph: Graph? = null
    private var typingJob: Job? = null

    /** Downloads the pending update, asking for install permission first if needed; with no
     *  update known, checks for one instead. */
    fun installUpdate() {
        val r = getUpdate()
        if (r == null) { checkUpdate(manual = true); return }
        val u = getUpdater()
        if (!u.canInstall()) {
            setUpdateLine("Allow Pip to install updates, then tap again")
            u.askInstallPermission()
            // The download doesn't resume after the permission prompt; the user has to call this
            // again, as the status line says.
            return
        }
        val started = u.download(r)
        setUpdateLine(if (started) "Downloading Pip ${r.versionName}…"
                      else "Couldn't start the download")
    }

    /** A conversation screen opening or closing: remember it, and for an opened one cancel its
     *  notification and mark it read. */
    fun opened(convId: String?) {
        currentChat = convId
        // Passing null here clears the graph's open conversation too.
        graph?.openConversationId = convId
        if (convId != null) {
            graph?.notifier?.cancel(convId)
            // The notification is cancelled on the calling thread, while markRead runs on the IO
            // dispatcher.
            viewModelScope.launch(Dispatchers.IO) { getGraph()?.messenger?.markRead(convId) }
        }
    }

    fun send(convId: String, text: String, quote: Message?) = viewModelScope.launch(Dispatchers.IO) {
        val g = getGraph() ?: return@launch
        // The quote is re-read from the database by id; with no quote, a null entity is passed.
        val entity = quote?.let { g.db.messages().get(it.id) }
        g.messenger.sendText(convId, text, entity)
        // Runs only after sendText returns in the same coroutine, so the typing flag is cleared
        // once the message has been handed off.
        g.messenger.setTyping(convId, false)
    }

    /** Skips the ping while the previous typing job is still running. */
    fun sendTyping(convId: String) {
        val g = graph ?: return
        if (typingJob?.isActive == true) return
        typingJob = viewModelScope.launch(Dispatchers.IO) { g.messenger.setTyping(convId, true) }
    }

    fun react(msgId: String, emoji: String?) = viewModelScope.launch(Dispatchers.IO) { getGraph()?.messenger?.react(msgId, emoji) }
    fun edit(msgId: String, text: String) = viewModelScope.launch(Dispatchers.IO) { getGraph()?.messenger?.edit(msgId, text) }
    fun unsend(msgId: String) = viewModelScope.launch(Dispatchers.IO) { getGraph()?.messenger?.unsend(msgId) }
    fun deleteForMe(msgId: String) = viewModelScope.launch(Dispatchers.IO) { getGraph()?.messenger?.deleteLocally(msgId) }
    fun setTimer(convId: String, seconds: Int) = viewModelScope.launch(Dispatchers.IO) { getGraph()?.messenger?.setTimer(convId, seconds) }
    fun setMuted(convId: String, muted: Boolean) = viewModelScope.launch(Dispatchers.IO) { getGraph()?.db?.conversations()?.setMuted(convId, muted) }

}
