package app.syretec.pip

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.syretec.pip.di.Graph
import app.syretec.pip.net.RemoteUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PipViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * While this is null, every action below does nothing and the suspend calls return null.
     */
    var graph: Graph? = null
        private set

    fun setPinned(convId: String, pinned: Boolean) = viewModelScope.launch(Dispatchers.IO) {
        graph?.db?.conversations()?.setPinned(convId, pinned)
    }

    fun setBlocked(uid: String, blocked: Boolean) = viewModelScope.launch(Dispatchers.IO) {
        graph?.messenger?.setBlocked(uid, blocked)
    }

    fun setVerified(uid: String, v: Boolean) = viewModelScope.launch(Dispatchers.IO) {
        graph?.messenger?.setVerified(uid, v)
    }

    suspend fun safetyNumber(uid: String): String? = graph?.messenger?.safetyNumber(uid)

    fun deleteConversation(convId: String) = viewModelScope.launch(Dispatchers.IO) {
        val db = graph?.db ?: return@launch
        // Messages and members go before the conversation row itself.
        db.messages().deleteAll(convId)
        db.members().removeAll(convId)
        db.conversations().delete(convId)
    }

    // --- Search -------------------------------------------------------------

    var searchResult by mutableStateOf<RemoteUser?>(null)
        private set
    var searchState by mutableStateOf("") // idle | searching | found | none
        private set
    private var searchJob: Job? = null

    fun search(handle: String) {
        // Cancelling the previous job lets only the latest input outlive the 350 ms delay, so an
        // earlier, slower lookup cannot overwrite newer results.
        searchJob?.cancel()
        searchResult = null
        // Normalised before the length check: " @Al " becomes "al", which is under 3 characters
        // and leaves the search idle.
        val h = handle.trim().removePrefix("@").lowercase()
        if (h.length < 3) {
            searchState = "idle"
            return
        }
        searchState = "searching"
        searchJob = viewModelScope.launch(Dispatchers.IO) {
            delay(350) // debounce while the user types
            // A failed lookup counts as no match and ends in "none".
            val r = runCatching { graph?.transport?.findByHandle(h) }.getOrNull()
            val me = graph?.uid
            // The own user is never offered as a result.
            searchResult = r?.takeIf { it.uid != me }
            searchState = if (r == null) "none" else "found"
        }
    }

    suspend fun startChat(user: RemoteUser): String? = graph?.messenger?.openDirect(user)?.id

    /** Resolves the handle to a [RemoteUser] and opens a chat with it;
     * null if it can't be found or is the own user. */
    suspend fun startChatByHandle(handle: String): String? {
        val found = lookupHandle(handle) ?: return null
        if (found.uid == graph?.uid) return null // never start a chat with yourself
        return startChat(found)
    }

    // Handle of an invitation that is still waiting to be resolved.
    var pendingInviteHandle by mutableStateOf<String?>(null)

    // New-group selection.
    val picked = mutableStateListOf<RemoteUser>()
    var groupTitle by mutableStateOf("")
}
