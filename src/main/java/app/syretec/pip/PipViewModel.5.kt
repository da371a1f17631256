package app.syretec.pip

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.syretec.pip.data.Prefs
import app.syretec.pip.di.Graph
import app.syretec.pip.media.VoicePlayer
import app.syretec.pip.media.VoiceRecorder
import app.syretec.pip.net.RemoteUser
import app.syretec.pip.stickers.Gif
import app.syretec.pip.stickers.Giphy
import app.syretec.pip.ui.screens.Pending
import app.syretec.pip.ui.screens.StickerUi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** Holds the application graph and app-level UI state. */
class PipViewModel(application: Application) : AndroidViewModel(application) {

    /** Set once a session is active. */
    var graph: Graph? = null
        private set

    val prefs = Prefs(application.applicationContext)

    fun activate(appContext: Context) {
        // Idempotent: once a Graph exists, later calls keep it and ignore their appContext. The
        // Graph shares viewModelScope, so its work is cancelled when this ViewModel is cleared.
        if (graph == null) graph = Graph(appContext, viewModelScope)
    }

    val isActive: Boolean get() = graph != null

    // MARK: - Group creation/membership (add + leave + roster observe)

    /** Members currently picked for a not-yet-created group or to add. */
    val picked = mutableStateListOf<RemoteUser>()
    var groupTitle by mutableStateOf("")
    var handleQuery by mutableStateOf("")
    var searchResult by mutableStateOf<RemoteUser?>(null)
        private set
    var searchState by mutableStateOf("idle")
        private set

    fun resetPicker() {
        picked.clear(); groupTitle = ""; searchResult = null; searchState = "idle"
    }
    fun pick(u: RemoteUser) {
        // Duplicates are detected by uid, not object equality, so re-picking a user keeps the
        // first entry. The search row is cleared either way.
        if (picked.none { it.uid == u.uid }) picked.add(u)
        searchResult = null; searchState = "idle"
    }
    fun unpick(u: RemoteUser) { picked.removeAll { it.uid == u.uid } }

    /** Create the group from what's picked; returns the new conversation id, or null. */
    suspend fun createGroup(): String? {
        // picked is copied so later picker edits don't change this call. Returns null when there
        // is no session; a missing handle is sent as an empty string.
        return graph?.messenger?.createGroup(
            groupTitle.trim(), picked.toList(),
            myHandle = prefs.handle ?: "", myName = prefs.displayName,
        )?.id
    }

    /** Add the picked members to an existing group. */
    suspend fun addPicked(convId: String) {
        graph?.messenger?.addMembers(convId, picked.toList(), myHandle = prefs.handle ?: "", myName = prefs.displayName)
    }

    /** Roster + role observers for GroupInfoScreen. */
    fun memberUids(convId: String): Flow<List<String>> =
        graph?.db?.conversations()?.observeMemberUids(convId) ?: flowOf(emptyList())
    /**
     * These flows read graph when called. A flow obtained before activate stays empty, or
     * "member", and never switches to the session's data.
     */
    fun members(convId: String): Flow<List<app.syretec.pip.data.db.MemberEntity>> =
        graph?.db?.members()?.observe(convId) ?: flowOf(emptyList())
    fun myRole(convId: String): Flow<String> =
        graph?.db?.conversations()?.observe(convId)?.map { it?.myRole ?: "member" } ?: flowOf("member")

    fun leaveGroup(convId: String) = viewModelScope.launch(Dispatchers.IO) { graph?.messenger?.leaveGroup(convId) }
    fun renameGroup(convId: String, title: String) =
        viewModelScope.launch(Dispatchers.IO) { graph?.messenger?.renameGroup(convId, title) }
    fun removeMember(convId: String, uid: String) =
        viewModelScope.launch(Dispatchers.IO) { graph?.messenger?.removeMember(convId, uid) }

    /** Resolve a typed handle to a discoverable user, or null. */
    suspend fun lookupHandle(handle: String): RemoteUser? = try {
        // The handle is lowercased before lookup, and any failure reads as not found.
        graph?.transport?.findByHandle(handle.lowercase())
    } catch (_: Throwable) {
        null
    }

    /** Test push: shows the result string. */
    var testPushResult by mutableStateOf<String?>(null)
    fun testPush() = viewModelScope.launch(Dispatchers.IO) {
        testPushResult = "Sending…"
        val g = graph
        // graph is read once into g so the null check and g.uid use the same instance. With no
        // session the result is "Not signed in".
        testPushResult = g?.transport?.testPush(g.uid) ?: "Not signed in"
    }

    /* ── Voice notes + GIFs ── */
    /** Shared Giphy client. */
    val giphy: Giphy = (application.applicationContext as PipApp).giphy

    /** One live recorder (lazy so it's created on first use). */
    val recorder by lazy { VoiceRecorder(application.applicationContext) }
    val player: VoicePlayer = VoicePlayer(application.applicationContext)

    var pending by mutableStateOf<Pending?>(null)
        private set
    /** Items currently downloading. */
    val downloading = mutableStateListOf<String>()

    var gifQuery by mutableStateOf<String?>(null)
        private set
    var gifs by mutableStateOf<List<Gif>>(emptyList())
        private set
    var gifSearching by mutableStateOf(false)
        private set

    var recording by mutableStateOf(false)
        private set
    var mediaError by mutableStateOf<String?>(null)

    /** On-device sticker list; empty when there is no session. */
    fun stickers(): Flow<List<StickerUi>> =
        graph?.db?.stickers()?.observeAll()?.map { list ->
            list.mapNotNull { s ->
                val d = app.syretec.pip.doodle.Doodle.fromBlob(s.doodleBlob)
                // Stickers whose blob does not decode to a Doodle are dropped from the list.
                d?.let { StickerUi(it, s.packId, s.caption, s.displayName) }
            }
        } ?: flowOf(emptyList())
}
