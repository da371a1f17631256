package app.syretec.pip

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.syretec.pip.data.Prefs
import app.syretec.pip.di.Graph
import app.syretec.pip.model.AvatarInfo
import app.syretec.pip.model.Conversation
import app.syretec.pip.model.Message
import app.syretec.pip.net.DemoTransport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PipViewModel(app: Application, private val prefs: Prefs) : AndroidViewModel(app) {

    var graph: Graph? = null
        private set

    /** The main conversation list. */
    val conversations: StateFlow<List<Conversation>> by lazy { convFlow { it.all() } }

    /** The Archive view, same shape. */
    val archivedConversations: StateFlow<List<Conversation>> by lazy { convFlow { it.archived() } }

    /**
     * graph?.http is captured on first use. If checkUpdate runs before enterHome sets graph, the
     * updater keeps a null http for the life of this view model.
     */
    private val updater: Updater by lazy { Updater(getApplication<Application>(), graph?.http) }

    /** The release found by the last update check, if any. */
    var update: Release? by mutableStateOf(null)
        private set

    /** The status line for the update check. */
    var updateLine: String? by mutableStateOf<String?>(null)
        private set

    private suspend fun enterHome(demo: Boolean = false, fresh: Boolean = false) {
        val p = profile ?: return
        prefs.displayName = p.displayName
        prefs.handle = p.handle
        // This runs after the profile's name and handle are written to prefs, and takes supporter
        // from prefs.
        profile = p.copy(supporter = prefs.supporter)
        setMyAvatar(AvatarInfo(p.handle, p.displayName, prefs.avatarPath, prefs.avatarEmoji))
        val g = withContext(Dispatchers.IO) {
            // Demo mode runs on the simulated transport.
            Graph.get(getApplication(), p.uid, transport = if (demo) DemoTransport() else null)
        }
        // graph is assigned before the launches below and before checkUpdate, so they and the lazy
        // updater see it.
        graph = g
        g.foreground = true
        // The lock is set before the stage changes, so the home stage is entered already locked.
        if (prefs.appLock) setLocked(true)
        setSyncing(true)
        // A fresh account starts on LOOK instead of HOME.
        setStage(if (fresh) Stage.LOOK else Stage.HOME)
        viewModelScope.launch(Dispatchers.IO) {
            enterHomeWork(demo, g, p, this@PipViewModel)
        }
        // Clear the syncing flag after four seconds.
        viewModelScope.launch { delay(4000); setSyncing(false) }
        checkUpdate()
        viewModelScope.launch(Dispatchers.IO) { refreshProfileLinks(g, p) }
        viewModelScope.launch(Dispatchers.IO) { refreshPresence(g) }
    }

    // Both list screens share one pipeline with a different DAO query.
    private fun convFlow(pick: (app.syretec.pip.data.db.ConversationDao) ->
        Flow<List<app.syretec.pip.data.db.ConversationEntity>>): StateFlow<List<Conversation>> {
        // graph is read once, when the flow is built. Because conversations and
        // archivedConversations are lazy, reading either before enterHome sets graph caches a flow
        // of an empty list that never updates.
        val g = graph
        val flow: Flow<List<Conversation>> =
            if (g == null) flowOf(emptyList())
            else combine(
                pick(g.db.conversations()),
                g.db.contacts().observeAll(),
                g.db.members().observeAllMembers(),
            ) { convs, contacts, members ->
                conversationRows(g, convs, contacts, members)
            }
        // The upstream queries stay alive for five seconds after the last collector leaves, so a
        // brief gap in collection does not restart them.
        return flow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    }

    fun setArchived(convId: String, archived: Boolean) =
        viewModelScope.launch(Dispatchers.IO) { graph?.messenger?.setArchived(convId, archived) }

    /** Drains the inbox once; a failure is swallowed. */
    suspend fun refresh() {
        withContext(Dispatchers.IO) { runCatching { graph?.messenger?.drain() } }
    }

    /** A conversation's messages, joined with their reactions and the contacts. */
    fun messages(convId: String): Flow<List<Message>> {
        // A flow returned while graph is null stays empty and is not replaced later, so callers
        // must ask again after enterHome.
        val g = graph ?: return flowOf(emptyList())
        return combine(
            g.db.messages().observe(convId),
            g.db.messages().observeReactions(convId),
            g.db.contacts().observeAll(),
        ) { messages, reactions, contacts ->
            combineMessages(g, messages, reactions, contacts)
        }
    }

    /** One conversation with its members; null before a database exists. */
    fun conversation(convId: String): Flow<Conversation?> {
        val g = graph ?: return flowOf(null)
        return combine(
            g.db.conversations().observe(convId),
            g.db.members().observeContacts(convId),
        ) { conv, contacts -> conversationDetail(g, conv, contacts) }
    }

    fun typing(convId: String): Flow<Set<String>> {
        val g = graph ?: return flowOf(emptySet())
        return combine(
            g.transport.typing(convId, g.uid),
            g.db.contacts().observeAll(),
        ) { uids, contacts -> typingNames(uids, contacts) }
    }

    /** A contact, observed; null before a database exists. */
    fun contact(uid: String?): Flow<app.syretec.pip.data.db.ContactEntity?> =
        if (uid == null) flowOf(null)
        else graph?.db?.contacts()?.observe(uid) ?: flowOf(null)

    /** The members of a conversation, observed. Empty before a database exists. */
    fun members(convId: String): Flow<List<app.syretec.pip.data.db.ContactEntity>> {
        val g = graph ?: return flowOf(emptyList())
        return g.db.members().observeContacts(convId).map { contacts -> mapMembers(contacts, g) }
    }

    fun peerOf(convId: String): Flow<String?> =
        graph?.db?.conversations()?.observe(convId)?.map { it?.peerUid } ?: flowOf(null)

    /**
     * Checks for a release. A [manual] check always reports a result, and installs
     * the release if one is found.
     */
    fun checkUpdate(manual: Boolean = false) {
        if (manual) updateLine = "Checking…"
        viewModelScope.launch {
            // Each check overwrites update, so a check that finds nothing clears an earlier
            // result.
            update = updater.check()
            updateLine = update?.let { "Pip ${it.versionName} is ready · tap to install" }
                ?: if (manual) "Pip 1.0.4-debug · up to date" else "Pip 1.0.4-debug"
            // A manual check installs what it finds.
            if (manual && update != null) installUpdate()
        }
    }
}
