/*
 * Holds the app's screen state as Compose snapshot state and routes user actions to the per-user
 * dependency container held in graph. On construction restore picks the first stage. Sign-in,
 * handle claiming or demo mode then reach enterHome, which builds the Graph, moves to HOME or LOOK
 * and starts the sync, inbox and expiry loops. Most actions launch on viewModelScope, usually on
 * Dispatchers.IO, and do nothing while graph is null. The conversation lists follow graph through
 * snapshotFlow, so they switch over when a backup or restore replaces it. Settings are written
 * both to a state field and to prefs, so the UI and the next launch agree.
 */
package app.syretec.pip

import android.app.Application
import android.content.Context
import android.net.Uri

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import app.syretec.pip.auth.AuthManager
import app.syretec.pip.backup.BackupManager
import app.syretec.pip.backup.BackupWorker
import app.syretec.pip.backup.Drive
import app.syretec.pip.billing.Billing
import app.syretec.pip.data.Prefs
import app.syretec.pip.di.Graph
import app.syretec.pip.data.db.MsgKind
import app.syretec.pip.data.db.StickerEntity
import app.syretec.pip.engine.Messenger
import app.syretec.pip.engine.createGroupSteps
import app.syretec.pip.media.ImageUtil
import app.syretec.pip.media.VoicePlayer
import app.syretec.pip.media.VoiceRecorder
import app.syretec.pip.model.AvatarInfo
import app.syretec.pip.model.Conversation
import app.syretec.pip.model.Message
import app.syretec.pip.net.DemoTransport
import app.syretec.pip.notif.NotifPrivacy
import app.syretec.pip.model.Profile
import app.syretec.pip.net.RemoteUser
import app.syretec.pip.stickers.Gif
import app.syretec.pip.stickers.Giphy
import app.syretec.pip.ui.screens.BackupState
import app.syretec.pip.ui.screens.DarkMode
import app.syretec.pip.ui.screens.HandleStatus
import app.syretec.pip.ui.screens.Pending
import app.syretec.pip.ui.screens.StickerUi
import app.syretec.pip.ui.theme.Look
import app.syretec.pip.ui.theme.LookIcons
import app.syretec.pip.ui.theme.LookId
import app.syretec.pip.ui.theme.Looks

import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The opt-in covers flatMapLatest, which convFlow and hiddenConversations use to switch streams
 * whenever graph changes.
 */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
class PipViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Declared before the state fields that read their starting values from it, because Kotlin
     * initialises properties in declaration order.
     */
    val prefs = Prefs(application)

    val auth = AuthManager(application)

    /**
     * Wall-clock milliseconds of the last onBackground. Zero means the app has not been
     * backgrounded since construction, and onForeground treats that as a reason to lock.
     */
    private var backgroundedAt = 0L
    /**
     * The conversation last passed to opened. onForeground replays it, so returning to an open
     * chat cancels its notification and marks it read again.
     */
    private var currentChat: String? = null
    /**
     * Seeded from prefs and replaced by driveReady. refreshRemote, backUpNow and restoreNow stop
     * early while it is null.
     */
    private var driveToken: String? = prefs.driveToken
    /**
     * The pending debounced GIF search. Each new query cancels it.
     */
    private var gifJob: Job? = null
    /**
     * The bytes and metadata of the staged attachment, kept outside Compose state. It pairs with
     * pending, and the two are set and cleared together.
     */
    private var pendingData: Messenger.Outgoing? = null
    /**
     * The debounced handle search. Each call to search cancels it.
     */
    private var searchJob: Job? = null
    /**
     * The last typing ping. While it is still active, sendTyping sends nothing, so at most one
     * ping is in flight.
     */
    private var typingJob: Job? = null

    // Screen + profile as observable state.
    var stage by mutableStateOf(Stage.LOADING)
        private set

    // The active look, as stored in prefs. See [Looks].
    var lookId by mutableStateOf(prefs.look)
        private set

    var darkMode by mutableStateOf(prefs.darkMode)
        private set

    var notifPrivacy by mutableStateOf(prefs.notifPrivacy)
        private set

    /**
     * The name returned by Google sign-in. claimHandle uses it as the display name, or uses the
     * handle when it is blank.
     */
    private var pendingName = ""

    /**
     * Null until sign-in or restore supplies one, and enterHome returns at once while it is null.
     * The internal setter lets other code in the module assign it.
     */
    var profile by mutableStateOf<Profile?>(null)
        internal set

    /**
     * True while sign-in, handle claiming or account deletion is running.
     */
    var busy by mutableStateOf(false)
        private set

    var error by mutableStateOf<String?>(null)
        private set

    /**
     * The text typed into the handle field. onHandleChanged updates it, and claimHandle submits it
     * as typed.
     */
    var handle by mutableStateOf("")
        private set

    var handleStatus by mutableStateOf(HandleStatus.IDLE)
        private set

    /**
     * The debounced availability check. Each keystroke cancels the previous one, so only the last
     * value typed is checked.
     */
    private var handleJob: Job? = null

    /** The conversation waiting to be opened, if any. */
    var pendingOpenConversation by mutableStateOf<String?>(null)

    // The deps container; null until built.
    var graph: Graph? by mutableStateOf(null)
        private set

    /**
     * Recomputed from lookId on every read, so it follows chooseLook without separate state.
     */
    val look: Look get() = Looks.byId(lookId)


    /**
     * Signed in with a stored uid and a loadable profile? Go home. Signed in but no profile?
     * Pick a handle. Otherwise intro on first launch, sign-in after that.
     */
    private fun restore() = viewModelScope.launch {
        // The bypass needs both the stored flag and a debug build. In other builds a stored demo
        // flag falls through to the normal checks.
        if (prefs.demo && BuildConfig.DEBUG) {
            // Debug-only bypass: a throwaway profile, so the app is browsable with no account.
            profile = Profile("demo", prefs.handle ?: "you", "You")
            enterHome(true)
            return@launch
        }
        // Both must hold. Without a configured auth or a stored uid, the code falls through to
        // intro or sign-in.
        if (auth.configured && auth.uid != null) {
            // Any exception from loadProfile becomes null, so a failed load and a missing profile
            // both lead to the HANDLE stage.
            val loaded = runCatching { auth.loadProfile() }.getOrNull()
            if (loaded != null) {
                profile = loaded
                enterHome()
            } else {
                stage = Stage.HANDLE
            }
            return@launch
        }
        // onboarded is set only by finishIntro, so the intro shows until it has been finished
        // once.
        stage = if (prefs.onboarded) Stage.SIGN_IN else Stage.INTRO
    }

    // ── intro ─────────────────────────────────────────────────────────────

    fun finishIntro() {
        // Persisted before the stage changes, so a restart after this point opens sign-in rather
        // than the intro.
        prefs.onboarded = true
        stage = Stage.SIGN_IN
    }

    // ── look lab ──────────────────────────────────────────────────────────

    /** Finish the look lab: choosing a look drops you straight into the app. */
    fun finishLookChoice() = viewModelScope.launch {
        // Reached from the LOOK stage, which enterHome shows first when called with fresh = true
        // after a handle is claimed.
        stage = Stage.HOME
    }

    /**
     * Starts true. enterHome sets it again and clears it four seconds later, whatever the sync's
     * actual progress.
     */
    var syncing by mutableStateOf(true)
        internal set

    /**
     * Lazy, so the StateFlow is built on the first read. Because it follows graph, reading it
     * before sign-in is harmless: it stays an empty list until a Graph exists.
     */
    val conversations by lazy { convFlow { it.observeAll() } }

    val archivedConversations by lazy { convFlow { it.observeArchived() } }

    private val updater by lazy { Updater(getApplication<Application>()) }

    /**
     * The release found by the last check, or null. installUpdate runs a manual check when it is
     * null.
     */
    var update by mutableStateOf<Release?>(null)
        private set

    /**
     * The status text for the update row. checkUpdate and installUpdate rewrite it at each step.
     */
    var updateLine by mutableStateOf("Pip 1.0.4-debug")
        private set

    var searchResult by mutableStateOf<RemoteUser?>(null)
        private set

    /**
     * One of idle, searching, none or found, as set by search, pick and resetPicker.
     */
    var searchState by mutableStateOf("idle")
        private set

    var pendingInviteHandle by mutableStateOf<String?>(null)

    /**
     * The users chosen for a new group or for adding to one. pick keeps uids unique, and
     * createGroup and addPicked read a copy made with toList.
     */
    val picked: SnapshotStateList<RemoteUser> = mutableStateListOf()

    var groupTitle by mutableStateOf("")

    var testPushResult by mutableStateOf<String?>(null)

    val giphy = Giphy()

    val recorder by lazy { VoiceRecorder(getApplication<Application>()) }

    val player = VoicePlayer()

    /**
     * The preview of the staged attachment. stage sets it; cancelPending and sendPending clear it.
     */
    var pending by mutableStateOf<Pending?>(null)
        private set

    /**
     * The ids of messages whose download is running. download adds and removes them, and returns
     * at once for an id already present.
     */
    val downloading: SnapshotStateList<String> = mutableStateListOf()

    var gifQuery by mutableStateOf("")
        private set

    var gifs by mutableStateOf(emptyList<Gif>())
        private set

    var gifSearching by mutableStateOf(false)
        private set

    var recording by mutableStateOf(false)
        private set

    /**
     * Publicly settable. stage, sendPending, download, sendGif and makeSticker write their failure
     * text here.
     */
    var mediaError by mutableStateOf<String?>(null)

    var appLock by mutableStateOf(prefs.appLock)
        private set

    var lockAfter by mutableStateOf(prefs.lockAfter)
        private set

    var blockScreenshots by mutableStateOf(prefs.blockScreenshots)
        private set

    var readReceipts by mutableStateOf(prefs.readReceipts)
        private set

    var typingIndicators by mutableStateOf(prefs.typingIndicators)
        private set

    /**
     * True while the lock screen should show. enterHome and onForeground set it; unlocked, or
     * turning app lock off, clears it.
     */
    var locked by mutableStateOf(false)
        private set

    /**
     * Whether hidden conversations are revealed. onBackground resets it every time.
     */
    var hiddenUnlocked by mutableStateOf(false)
        private set

    // Built on first use; stays empty if the deps container isn't up at that moment.
    val hiddenConversations by lazy {
        // Follows graph, which a backup or a restore replaces.
        snapshotFlow { graph }.flatMapLatest { g ->
        (g?.let {
            // combine re-emits when either the hidden rows or any contact changes, so names in the
            // hidden list stay current.
            combine(it.db.conversations().observeHidden(), it.db.contacts().observeAll()) { rows, contacts ->
                mergeHiddenConversations(rows, contacts)
            }
        } ?: flowOf(emptyList())) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    }

    val drive = Drive()

    /**
     * Built on first use. ensurePhrase, showPhrase, suggest and restoreNow use it to generate,
     * encode, decode and complete words.
     */
    val mnemonic by lazy { BackupManager.mnemonic(getApplication<Application>()) }

    /**
     * One immutable object for the backup screen. Every change goes through copy, so the UI
     * receives one new value per step.
     */
    var backup by mutableStateOf(
        BackupState(
            lastBackupAt = prefs.lastBackupAt,
            autoBackup = prefs.autoBackup,
            phraseConfirmed = prefs.phraseConfirmed,
        )
    )
        private set

    // One slot per recovery word.
    val restoreWords: SnapshotStateList<String> = mutableStateListOf<String>().apply {
        // Twelve empty slots, filled by index through setRestoreWord. restoreNow decodes all
        // twelve together.
        repeat(12) { add("") }
    }

    /**
     * The progress label during a restore, or null when no restore is running.
     */
    var restoreBusy by mutableStateOf<String?>(null)
        private set

    var restoreError by mutableStateOf<String?>(null)
        private set

    /**
     * Connects on first access. The callback stores ownership in prefs and copies it into the
     * profile; enterHome and chooseLook read it back through prefs.supporter.
     */
    val billing by lazy {
        Billing(getApplication<Application>()) { owned ->
            prefs.supporter = owned
            profile = profile?.copy(supporter = owned)
        }.also { it.connect() }
    }

    var haptics by mutableStateOf(prefs.haptics)
        private set

    var linkPreviews by mutableStateOf(prefs.linkPreviews)
        private set

    /**
     * Built from prefs so the avatar shows before enterHome runs. enterHome, claimHandle and the
     * avatar setters replace it.
     */
    var myAvatar by mutableStateOf(
        AvatarInfo(prefs.handle ?: "", prefs.displayName, prefs.avatarPath, prefs.avatarEmoji)
    )
        private set


    /**
     * Returns at once while profile is null. Otherwise it saves the name and handle to prefs,
     * builds the Graph off the main thread, then sets the stage. demo selects DemoTransport, and
     * fresh sends a newly claimed account to the LOOK stage first.
     */
    internal suspend fun enterHome(demo: Boolean = false, fresh: Boolean = false) {
        val p = profile ?: return
        prefs.displayName = p.displayName
        prefs.handle = p.handle
        // Supporter status comes from prefs, which billing keeps current, not from the loaded
        // profile.
        profile = p.copy(supporter = prefs.supporter)
        myAvatar = AvatarInfo(p.handle, p.displayName, prefs.avatarPath, prefs.avatarEmoji)
        // Graph.get runs on IO. The rest of the method resumes on the caller's dispatcher before
        // writing state.
        val g = withContext(Dispatchers.IO) {
            // Demo mode runs on the simulated transport.
            Graph.get(getApplication(), p.uid, transport = if (demo) DemoTransport() else null)
        }
        graph = g
        // Also set here, not only in onForeground, because entering home need not be followed by a
        // foreground event.
        g.foreground = true
        // With app lock on, entering home always shows the lock screen first.
        if (prefs.appLock) locked = true
        syncing = true
        stage = if (fresh) Stage.LOOK else Stage.HOME
        // Runs as a separate IO coroutine in viewModelScope. It ends when the view model is
        // cleared and does not delay the stage change.
        viewModelScope.launch(Dispatchers.IO) {
            syncOnEnterHome(demo, g, p, this@PipViewModel)
        }
        // Clear the syncing flag after four seconds.
        viewModelScope.launch { delay(4000); syncing = false }
        checkUpdate()
        // The inbox watcher and the expiry loop each get their own IO coroutine, so a long-running
        // loop does not block the others.
        viewModelScope.launch(Dispatchers.IO) { watchInboxChanges(g, p) }
        viewModelScope.launch(Dispatchers.IO) { expireMessagesLoop(g) }
    }

    // Both list screens share one pipeline with a different DAO query.
    private fun convFlow(pick: (app.syretec.pip.data.db.ConversationDao) ->
        Flow<List<app.syretec.pip.data.db.ConversationEntity>>): StateFlow<List<Conversation>> {
        // Follows graph, which enterHome sets and a backup or a restore replaces.
        val flow: Flow<List<Conversation>> = snapshotFlow { graph }.flatMapLatest { g ->
            if (g == null) flowOf(emptyList())
            else combine(
                pick(g.db.conversations()),
                g.db.contacts().observeAll(),
                g.db.members().observeAllMembers(),
            ) { convs, contacts, members ->
                mapConversations(convs, contacts, members, g)
            }
        }
        // WhileSubscribed(5_000) keeps the database queries alive for five seconds after the last
        // collector leaves, so a brief screen change does not restart them. Before the first
        // emission the value is an empty list.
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
        // graph is read once, when this is called. A flow obtained before sign-in stays empty, and
        // one obtained before a backup or restore keeps reading the Graph it was built from.
        val g = graph ?: return flowOf(emptyList())
        return combine(
            g.db.messages().observe(convId),
            g.db.messages().observeReactions(convId),
            g.db.contacts().observeAll(),
        ) { messages, reactions, contacts ->
            messagesToUi(g, messages, reactions, contacts)
        }
    }

    /** One conversation with its members; null before a database exists. */
    fun conversation(convId: String): Flow<Conversation?> {
        val g = graph ?: return flowOf(null)
        return combine(
            g.db.conversations().observe(convId),
            g.db.members().observeContacts(convId),
        ) { conv, contacts -> conversationFor(conv, contacts, g) }
    }

    fun typing(convId: String): Flow<Set<String>> {
        // Typing state comes from the transport rather than the database. Contacts turn the uids
        // into names.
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
        return MembersMapFlow(g.db.members().observeContacts(convId), g)
    }

    /**
     * Null while the conversation row is missing or has no peerUid.
     */
    fun peerOf(convId: String): Flow<String?> =
        graph?.db?.conversations()?.observe(convId)?.map { it?.peerUid } ?: flowOf(null)

    /**
     * Checks for a release. A [manual] check always reports a result, and installs
     * the release if one is found.
     */
    fun checkUpdate(manual: Boolean = false) {
        // Only a manual check shows the interim text. The automatic check from enterHome changes
        // the line only when it finishes.
        if (manual) updateLine = "Checking…"
        viewModelScope.launch {
            update = updater.check()
            // With no release found, a manual check reports up to date, while an automatic one
            // shows just the version.
            updateLine = update?.let { "Pip ${it.versionName} is ready · tap to install" }
                ?: if (manual) "Pip 1.0.4-debug · up to date" else "Pip 1.0.4-debug"
            // A manual check installs what it finds.
            if (manual && update != null) installUpdate()
        }
    }

    /** Downloads the pending update, asking for install permission first if needed; with no
     *  update known, checks for one instead. */
    fun installUpdate() {
        val r = update
        // With no release known, a manual check runs instead, and it calls back here if it finds
        // one.
        if (r == null) { checkUpdate(manual = true); return }
        // Without install permission, the system prompt opens and returns. The user has to tap
        // again; the download does not start on its own afterwards.
        if (!updater.canInstall()) {
            updateLine = "Allow Pip to install updates, then tap again"
            updater.askInstallPermission()
            return
        }
        // The result only says whether the download started, not whether it finished.
        val started = updater.download(r)
        updateLine = (if (started) "Downloading Pip ${r.versionName}…"
                      else "Couldn't start the download")
    }

    /** A conversation screen opening or closing: remember it, and for an opened one cancel its
     *  notification and mark it read. */
    fun opened(convId: String?) {
        // Null means no chat is open. The Graph keeps its own copy in openConversationId.
        currentChat = convId
        graph?.openConversationId = convId
        if (convId != null) {
            graph?.notifier?.cancel(convId)
            viewModelScope.launch(Dispatchers.IO) { graph?.messenger?.markRead(convId) }
        }
    }

    fun send(convId: String, text: String, quote: Message?) = viewModelScope.launch(Dispatchers.IO) {
        val g = graph ?: return@launch
        // The quoted message is looked up again by id, so the stored row is what gets sent. If the
        // row is missing, the message is sent with no quote.
        val entity = quote?.let { g.db.messages().get(it.id) }
        g.messenger.sendText(convId, text, entity)
        // Typing is switched off after every send.
        g.messenger.setTyping(convId, false)
    }

    /** Skips the ping while the previous typing job is still running. */
    fun sendTyping(convId: String) {
        val g = graph ?: return
        if (typingJob?.isActive == true) return
        typingJob = viewModelScope.launch(Dispatchers.IO) { g.messenger.setTyping(convId, true) }
    }

    fun react(msgId: String, emoji: String?) = viewModelScope.launch(Dispatchers.IO) { graph?.messenger?.react(msgId, emoji) }
    fun edit(msgId: String, text: String) = viewModelScope.launch(Dispatchers.IO) { graph?.messenger?.edit(msgId, text) }
    fun unsend(msgId: String) = viewModelScope.launch(Dispatchers.IO) { graph?.messenger?.unsend(msgId) }
    fun deleteForMe(msgId: String) = viewModelScope.launch(Dispatchers.IO) { graph?.messenger?.deleteLocally(msgId) }
    fun setTimer(convId: String, seconds: Int) = viewModelScope.launch(Dispatchers.IO) { graph?.messenger?.setTimer(convId, seconds) }
    fun setMuted(convId: String, muted: Boolean) = viewModelScope.launch(Dispatchers.IO) { graph?.db?.conversations()?.setMuted(convId, muted) }


    fun setPinned(convId: String, pinned: Boolean) = viewModelScope.launch(Dispatchers.IO) {
        graph?.db?.conversations()?.setPinned(convId, pinned)
    }

    fun setBlocked(uid: String, blocked: Boolean) = viewModelScope.launch(Dispatchers.IO) {
        graph?.messenger?.setBlocked(uid, blocked)
    }

    fun setVerified(uid: String, v: Boolean) = viewModelScope.launch(Dispatchers.IO) {
        graph?.messenger?.setVerified(uid, v)
    }

    /**
     * Null while there is no Graph.
     */
    suspend fun safetyNumber(uid: String): String? = graph?.messenger?.safetyNumber(uid)

    fun deleteConversation(convId: String) = viewModelScope.launch(Dispatchers.IO) {
        // Removes the messages and member rows first, then the conversation row itself. Without a
        // Graph it does nothing.
        val db = graph?.db ?: return@launch
        db.messages().deleteAll(convId)
        db.members().removeAll(convId)
        db.conversations().delete(convId)
    }

    // --- Search -------------------------------------------------------------

    fun search(handle: String) {
        // Any earlier search is cancelled, and its result cleared, before the new text is checked.
        searchJob?.cancel()
        searchResult = null
        // For example, "  @Alice " becomes "alice", five characters, so the search runs; "ab"
        // leaves the state idle.
        val h = handle.trim().removePrefix("@").lowercase()
        if (h.length < 3) {
            searchState = "idle"
            return
        }
        searchState = "searching"
        searchJob = viewModelScope.launch(Dispatchers.IO) {
            delay(350) // debounce while the user types
            // A thrown lookup counts the same as no match.
            val r = runCatching { graph?.transport?.findByHandle(h) }.getOrNull()
            val me = graph?.uid
            // Finding one's own account leaves searchResult null.
            searchResult = r?.takeIf { it.uid != me }
            searchState = if (r == null) "none" else "found"
        }
    }

    /**
     * Returns the direct conversation's id, or null without a Graph.
     */
    suspend fun startChat(user: RemoteUser): String? = graph?.messenger?.openDirect(user)?.id

    /** Resolves the handle to a [RemoteUser] and opens a chat with it;
     * null if it can't be found or is the own user. */
    suspend fun startChatByHandle(handle: String): String? {
        // Goes through lookupHandle, which only lowercases the text. Unlike search, it does not
        // trim spaces or strip a leading @.
        val found = lookupHandle(handle) ?: return null
        if (found.uid == graph?.uid) return null // never start a chat with yourself
        return startChat(found)
    }


    fun activate(appContext: Context) {
        // Idempotent: once a Graph exists, later calls keep it and ignore their appContext. The
        // Graph is the one for the signed-in user, if any.
        if (graph == null) graph = Graph.getOrNull(appContext)
    }

    val isActive: Boolean get() = graph != null

    // MARK: - Group creation/membership (add + leave + roster observe)

    var handleQuery by mutableStateOf("")

    fun resetPicker() {
        picked.clear(); groupTitle = ""; searchResult = null; searchState = "idle"
    }
    fun pick(u: RemoteUser) {
        // Picking the same uid twice keeps a single entry. The search is reset so the next handle
        // can be typed.
        if (picked.none { it.uid == u.uid }) picked.add(u)
        searchResult = null; searchState = "idle"
    }
    fun unpick(u: RemoteUser) { picked.removeAll { it.uid == u.uid } }

    /** Create the group from what's picked; returns the new conversation id, or null. */
    suspend fun createGroup(): String? {
        // The title is trimmed. The result is null when there is no Graph or when createGroupSteps
        // returns null.
        return withContext(Dispatchers.IO) { graph?.messenger?.createGroupSteps(
            groupTitle.trim(), picked.toList(),
            myHandle = prefs.handle ?: "", myName = prefs.displayName,
        )?.id }
    }

    /** Add the picked members to an existing group. */
    suspend fun addPicked(convId: String) {
        withContext(Dispatchers.IO) { graph?.messenger?.addMembers(convId, picked.toList(), myHandle = prefs.handle ?: "", myName = prefs.displayName) }
    }

    /** Roster + role observers for GroupInfoScreen. */
    fun memberUids(convId: String): Flow<List<String>> =
        graph?.db?.members()?.observeContacts(convId)?.map { it.map { c -> c.uid } } ?: flowOf(emptyList())
    /**
     * A missing conversation, or a null role, reads as member.
     */
    fun myRole(convId: String): Flow<String> =
        graph?.db?.conversations()?.observe(convId)?.map { it?.myRole ?: "member" } ?: flowOf("member")

    fun leaveGroup(convId: String) = viewModelScope.launch(Dispatchers.IO) { graph?.messenger?.leaveGroup(convId) }
    fun renameGroup(convId: String, title: String) =
        viewModelScope.launch(Dispatchers.IO) { graph?.messenger?.renameGroup(convId, title) }
    fun removeMember(convId: String, uid: String) =
        viewModelScope.launch(Dispatchers.IO) { graph?.messenger?.removeMember(convId, uid) }

    /** Resolve a typed handle to a discoverable user, or null. */
    suspend fun lookupHandle(handle: String): RemoteUser? = try {
        // Lowercased only. Any thrown error becomes null.
        graph?.transport?.findByHandle(handle.lowercase())
    } catch (_: Throwable) {
        null
    }

    /** Test push: shows the result string. */
    fun testPush() = viewModelScope.launch(Dispatchers.IO) {
        // "Sending…" shows while the request runs. Without a Graph the result is "Not signed in".
        testPushResult = "Sending…"
        val g = graph
        testPushResult = g?.transport?.testPush(g.uid) ?: "Not signed in"
    }

    /** On-device sticker list; empty when there is no session. */
    fun stickers(): Flow<List<StickerUi>> =
        graph?.db?.stickers()?.observeAll()?.let { StickersFlow(it) } ?: flowOf(emptyList())



    // ---- Media ----

    // Stage an attachment from a Uri and hold it until it is sent or cancelled.
    fun stage(uri: Uri) = viewModelScope.launch(Dispatchers.IO) {
        // Videos are read whole and sent as video/mp4 with a cached thumbnail. Everything else
        // goes through prepareImage, and GIFs keep their type. Both branches set pendingData
        // before pending, so the preview never appears without data to send.
        val ctx = getApplication<Application>()
        // A null type becomes an empty string and takes the image branch.
        val mime = ctx.contentResolver.getType(uri).orEmpty()
        if (mime.startsWith("video")) {
            // An unreadable video returns without setting mediaError, unlike the image branch.
            val bytes = ImageUtil.readAll(ctx, uri) ?: return@launch
            val vi = ImageUtil.videoInfo(ctx, uri)
            // Write the video thumbnail to the cache for the preview.
            val thumb = vi?.thumb?.let {
                File(ctx.cacheDir, "thumb-${System.nanoTime()}.webp").apply { writeBytes(it) }
            }
            pendingData = Messenger.Outgoing(
                bytes = bytes, mime = "video/mp4", kind = MsgKind.VIDEO,
                width = vi?.width, height = vi?.height, durationMs = vi?.durationMs,
            )
            pending = Pending(thumb?.absolutePath, isVideo = true,
                sizeBytes = bytes.size, tooBig = bytes.size > 12 * 1024 * 1024)
        } else {
            // run sets the error text, and then the coroutine returns.
            val p = ImageUtil.prepareImage(ctx, uri) ?: return@launch run { mediaError = "Couldn't read that image" }
            // nanoTime keeps preview file names distinct between calls.
            val preview = File(ctx.cacheDir,
                "prev-${System.nanoTime()}.${if (p.mime == "image/gif") "gif" else "webp"}")
            preview.writeBytes(p.bytes)
            pendingData = Messenger.Outgoing(
                bytes = p.bytes, mime = p.mime,
                kind = if (p.mime == "image/gif") MsgKind.GIF else MsgKind.IMAGE,
                width = p.width, height = p.height,
            )
            pending = Pending(preview.absolutePath, isVideo = false,
                sizeBytes = p.bytes.size, tooBig = p.bytes.size > 12 * 1024 * 1024)
        }
    }

    fun cancelPending() { pending = null; pendingData = null }

    // Send the staged attachment with the caption and view-once flag.
    fun sendPending(convId: String, caption: String, viewOnce: Boolean) {
        // Both fields are cleared before the send starts, so a second tap finds no data and
        // returns.
        val d = pendingData ?: return
        pending = null; pendingData = null
        viewModelScope.launch(Dispatchers.IO) {
            // Caption and view-once are added through copy. A thrown error is shown through
            // mediaError.
            runCatching { graph?.messenger?.sendAttachment(convId, d.copy(viewOnce = viewOnce, caption = caption)) }
                .onFailure { mediaError = it.message }
        }
    }

    // Download an attachment, tracking it in downloading while it runs.
    fun download(msgId: String) = viewModelScope.launch(Dispatchers.IO) {
        // An id already in the list means its download is running. The finally block removes the
        // id whether the download succeeds, returns null or throws.
        if (downloading.contains(msgId)) return@launch
        downloading.add(msgId)
        try {
            val path = graph?.messenger?.downloadAttachment(msgId)
            if (path == null) mediaError = "Couldn't download that. It may have expired."
        } finally {
            downloading.remove(msgId)
        }
    }

    // Mark a view-once message as consumed.
    fun consumeViewOnce(msgId: String) = viewModelScope.launch(Dispatchers.IO) {
        graph?.messenger?.consumeViewOnce(msgId)
    }

    /**
     * Does nothing until the voice note has a local file.
     */
    fun togglePlay(m: Message) { m.localPath?.let { player.toggle(viewModelScope, m.id, it) } }

    // ---- Voice notes ----

    fun startVoice(): Boolean { val ok = recorder.start(viewModelScope); recording = ok; return ok }

    fun stopVoice(convId: String, send: Boolean) {
        // Cleared first, so the UI leaves recording mode even when stop returns nothing.
        recording = false
        if (!send) { recorder.cancel(); return }
        // A null result from stop means there is nothing to send.
        val r = recorder.stop() ?: return
        viewModelScope.launch(Dispatchers.IO) {
            graph?.messenger?.sendAttachment(convId, Messenger.Outgoing(
                bytes = r.file.readBytes(), mime = "audio/mp4", kind = MsgKind.VOICE,
                durationMs = r.durationMs, waveform = r.waveform,
            ))
            // The recording file is deleted after the send returns.
            r.file.delete()
        }
    }

    // ---- GIF search (debounced) ----

    fun gifSearch(q: String) {
        gifQuery = q
        gifJob?.cancel()
        // Only a query left unchanged for 300 ms reaches giphy.search, while gifQuery updates at
        // once. The job runs on the main dispatcher.
        gifJob = viewModelScope.launch { delay(300); gifSearching = true; gifs = giphy.search(q); gifSearching = false }
    }

    /** Fetch a Giphy GIF's bytes and send it as a GIF attachment. */
    fun sendGif(convId: String, g: Gif): Job = viewModelScope.launch(Dispatchers.IO) {
        val bytes = giphy.fetch(g.gifUrl)
        // A failed fetch shows an error and sends nothing.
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
        // Stored under filesDir/media/stickers with a random UUID name, then registered in the
        // database so the sticker flow picks it up.
        val file = File(getApplication<Application>().filesDir, "media/stickers/$id.webp")
        // Creates the folder on first use.
        file.parentFile?.mkdirs()
        file.writeBytes(prepared.bytes)
        g.db.stickers().put(
            StickerEntity(id = id, path = file.absolutePath, createdAt = System.currentTimeMillis())
        )
    }

    /** Copy the image attached to this message into the sticker library. */
    fun saveSticker(msgId: String): Job = viewModelScope.launch(Dispatchers.IO) {
        val g = graph ?: return@launch
        // Only messages with a downloaded local file can be saved. The copy gets a .webp name
        // whatever the source format, and goes into the Saved pack.
        val att = g.db.messages().get(msgId)?.localPath ?: return@launch
        val id = UUID.randomUUID().toString()
        val file = File(getApplication<Application>().filesDir, "media/stickers/$id.webp")
        file.parentFile?.mkdirs()
        File(att).copyTo(file, overwrite = true)
        g.db.stickers().put(
            StickerEntity(id = id, path = file.absolutePath, pack = "Saved", createdAt = System.currentTimeMillis())
        )
    }

    fun deleteSticker(id: String): Job = viewModelScope.launch(Dispatchers.IO) {
        graph?.db?.stickers()?.delete(id)
    }

    /** Send a saved sticker image file in the chat as a 512x512 webp attachment. */
    fun sendSticker(convId: String, st: StickerUi): Job = viewModelScope.launch(Dispatchers.IO) {
        // The size sent is always 512 by 512; the file's own dimensions are not read.
        graph?.messenger?.sendAttachment(convId, Messenger.Outgoing(
            File(st.path).readBytes(), "image/webp", MsgKind.STICKER, width = 512, height = 512,
        ))
    }

    /** Live stream of one message, looked up within its conversation. */
    fun message(msgId: String): Flow<Message?> {
        // Reads the row once to find its conversation, then filters that conversation's live list
        // by id. A message removed later is emitted as null.
        val g = graph ?: return flowOf(null)
        return flow {
            val entity = g.db.messages().get(msgId)
            if (entity == null) { emit(null); return@flow }
            emitAll(messages(entity.convId).map { list -> list.firstOrNull { it.id == msgId } })
        }
    }

    /**
     * Turning app lock off also clears a lock screen that is already showing.
     */
    fun chooseAppLock(v: Boolean) { appLock = v; prefs.appLock = v; if (!v) locked = false }
    /**
     * In seconds. onForeground multiplies it by 1000 to compare with milliseconds.
     */
    fun chooseLockAfter(sec: Int) { lockAfter = sec; prefs.lockAfter = sec }
    fun chooseBlockScreenshots(v: Boolean) { blockScreenshots = v; prefs.blockScreenshots = v }
    fun chooseReadReceipts(v: Boolean) { readReceipts = v; prefs.readReceipts = v }
    fun chooseTypingIndicators(v: Boolean) { typingIndicators = v; prefs.typingIndicators = v }

    fun onBackground() {
        graph?.foreground = false
        // Recorded for onForeground, which measures the time away from it.
        backgroundedAt = System.currentTimeMillis()
        hiddenUnlocked = false                         // re-lock hidden conversations on background
    }

    fun onForeground() {
        graph?.foreground = true
        // Replays opened for the chat that was open, so its notification is cancelled and it is
        // marked read again.
        currentChat?.let { opened(it) }
        // Locks when the app was never backgrounded, or when the time away exceeds lockAfter. With
        // lockAfter = 30, 45 s away locks and 10 s does not; with lockAfter = 0, any time away
        // locks.
        if (appLock && (backgroundedAt == 0L || System.currentTimeMillis() - backgroundedAt > lockAfter * 1000L)) {
            locked = true
        }
    }

    fun unlocked() { locked = false }

    /** Reveal the hidden conversations. */
    fun hiddenUnlocked() { hiddenUnlocked = true }

    /** Sets whether a conversation is hidden. */
    fun setHidden(convId: String, hidden: Boolean): Job = viewModelScope.launch(Dispatchers.IO) {
        graph?.messenger?.setHidden(convId, hidden)
    }

    /**
     * Deletes the account and the local media and database, then signs out.
     */
    fun deleteAccount(onDone: () -> Unit): Job = viewModelScope.launch {
        // runCatching swallows a failure of the remote call, so local deletion and sign-out run
        // either way. busy stays true meanwhile.
        busy = true
        runCatching {
            withContext(Dispatchers.IO) {
                graph?.messenger?.deleteAccount()
            }
        }
        // Local data is removed even if the call above fails.
        val ctx = getApplication<Application>()
        // Deletes the media folder and the pip.db database. signOut then drops the Graph and
        // returns to sign-in.
        File(ctx.filesDir, "media").deleteRecursively()
        ctx.deleteDatabase("pip.db")
        busy = false
        signOut()
        // Called on the main dispatcher, after sign-out.
        onDone()
    }

    /** Generates and stores a recovery phrase if there isn't one yet. */
    fun ensurePhrase() {
        val ctx = getApplication<Application>()
        // Stored entropy is the phrase's source of truth. The new words are decoded to entropy for
        // storage and shown through backup.phrase.
        if (BackupManager.phraseEntropy(ctx) != null) return
        val words = mnemonic.generate()
        // The !! relies on decode accepting words that generate has just produced.
        BackupManager.setPhraseEntropy(ctx, mnemonic.decode(words)!!)
        prefs.phraseConfirmed = false
        backup = backup.copy(phrase = words, phraseConfirmed = false)
    }

    /** Shows the stored recovery phrase. */
    fun showPhrase() {
        val e = BackupManager.phraseEntropy(getApplication()) ?: return
        // Showing the phrase again marks it unconfirmed in screen state only; prefs keep their
        // value until confirmPhrase.
        backup = backup.copy(phrase = mnemonic.encode(e), phraseConfirmed = false)
    }

    fun confirmPhrase() {
        prefs.phraseConfirmed = true
        // The words are removed from state once confirmed, so they do not stay on screen.
        backup = backup.copy(phrase = null, phraseConfirmed = true)
    }

    fun chooseAutoBackup(on: Boolean) {
        prefs.autoBackup = on
        backup = backup.copy(autoBackup = on)
        BackupWorker.schedule(getApplication(), on)
    }

    /** Suggestions for the word field. */
    fun suggest(prefix: String): List<String> = mnemonic.suggestions(prefix)

    /**
     * Editing any word clears the last restore error.
     */
    fun setRestoreWord(i: Int, w: String) { restoreWords[i] = w; restoreError = null }

    /**
     * Kept in memory and in prefs, then the remote backup info is fetched.
     */
    fun driveReady(token: String) { driveToken = token; prefs.driveToken = token; refreshRemote() }

    fun refreshRemote() = viewModelScope.launch(Dispatchers.IO) {
        val tok = driveToken ?: return@launch
        // A failed lookup shows as no remote backup.
        val info = runCatching { drive.find(tok) }.getOrNull()
        backup = backup.copy(remote = info?.let {
            "${"%.1f".format(it.size / 1_048_576.0)} MB · ${it.modified.take(10)}"
        })
    }

    /** Packs a backup into the cache directory and uploads it to Drive. */
    fun backUpNow() = viewModelScope.launch(Dispatchers.IO) {
        val ctx = getApplication<Application>()
        // Each missing precondition leaves a message on the backup screen and stops.
        val tok = driveToken ?: run {
            backup = backup.copy(message = "Drive access needed first"); return@launch
        }
        val entropy = BackupManager.phraseEntropy(ctx) ?: run {
            backup = backup.copy(message = "No recovery phrase yet"); return@launch
        }
        // Without a Graph there is no signed-in uid, and this returns without a message.
        val uid = graph?.uid ?: return@launch
        backup = backup.copy(busy = "Packing…", message = null)
        try {
            val out = File(ctx.cacheDir, "backup.bin")
            val len = BackupManager.create(ctx, uid, entropy, out)
            // Graph.get is called again after packing, and also in the catch below, so graph
            // refers to a fresh container whether the upload succeeds or fails.
            graph = Graph.get(ctx, uid)
            // The length is shown in MiB: 5,242,880 bytes reads "Uploading 5.0 MB…".
            backup = backup.copy(busy = "Uploading ${"%.1f".format(len/1_048_576.0)} MB…")
            drive.upload(tok, out)
            // The packed file is deleted only after a successful upload.
            out.delete()
            prefs.lastBackupAt = System.currentTimeMillis()
            backup = backup.copy(busy = null, message = "Backed up.",
                lastBackupAt = prefs.lastBackupAt)
            refreshRemote()
        } catch (t: Throwable) {
            graph = Graph.get(ctx, uid)
            backup = backup.copy(busy = null,
                message = "Backup failed: ${t.message}")
        }
    }


    fun restoreNow(onDone: () -> Unit) = viewModelScope.launch(Dispatchers.IO) {
        // Returns quietly without a Drive token. The twelve words must decode to entropy before
        // any download starts.
        val ctx = getApplication<Application>(); val t = driveToken ?: return@launch
        val entropy = mnemonic.decode(restoreWords.toList())
            ?: run { restoreError = "That phrase isn't right. Check each word."; return@launch }
        restoreBusy = "Downloading…"; restoreError = null
        try {
            // error throws an IllegalStateException, which the catch below turns into a "Restore
            // failed" message.
            val f = drive.find(t) ?: error("No backup in Drive")
            val tmp = File(ctx.cacheDir, "restore.bin")
            drive.download(t, f.id, tmp)
            restoreBusy = "Unpacking…"
            // Returns the uid recorded in the backup. An empty one skips the account check below.
            val backupUid = BackupManager.restore(ctx, entropy, tmp)
            tmp.delete()
            // The phrase that opened the backup becomes the stored phrase and counts as confirmed.
            BackupManager.setPhraseEntropy(ctx, entropy); prefs.phraseConfirmed = true
            // Falls back to the profile's uid when no Graph exists yet.
            val uid = graph?.uid ?: profile?.uid
            // restore closed the open database: as after a backup, the graph is taken afresh.
            if (uid != null) graph = Graph.get(ctx, uid)
            if (backupUid.isNotEmpty() && uid != null && backupUid != uid) {
                error("That backup belongs to a different account")
            }
            restoreBusy = null
            // Called on the main thread, and only when no step threw.
            withContext(Dispatchers.Main) { onDone() }
        } catch (e: Throwable) {
            restoreBusy = null
            // A failed authentication tag, detected by message text or by exception type, means
            // the phrase does not match this backup. Any other error shows its raw message.
            restoreError = (if (e.message?.contains("Tag mismatch") == true || e is javax.crypto.AEADBadTagException)
                "Wrong phrase for this backup." else "Restore failed: ${e.message}")
        }
    }

    fun chooseLook(id: LookId) {
        val look = Looks.byId(id)
        // A paid look applies only for supporters or in debug builds; otherwise the call changes
        // nothing.
        if (look.free || prefs.supporter || BuildConfig.DEBUG) {
            lookId = id; prefs.look = id
            viewModelScope.launch(Dispatchers.IO) {
                // The icon change runs on IO, and its failure is ignored, so the look still
                // changes.
                runCatching { LookIcons.apply(getApplication(), id) }
            }
        }
    }

    fun chooseHaptics(v: Boolean) { haptics = v; prefs.haptics = v }

    fun chooseLinkPreviews(v: Boolean) { linkPreviews = v; prefs.linkPreviews = v }

    fun setAvatarEmoji(e: String?) {
        // Stored, shown, and then sent to peers through broadcastProfile.
        prefs.avatarEmoji = e
        myAvatar = myAvatar.copy(emoji = e)
        viewModelScope.launch(Dispatchers.IO) { graph?.messenger?.broadcastProfile() }
    }
    fun setAvatarPhoto(uri: Uri): Job = viewModelScope.launch(Dispatchers.IO) {
        // A null result leaves the avatar unchanged.
        val prepared = ImageUtil.prepareImage(getApplication(), uri, 256, 85)
            ?: return@launch
        val f = File(getApplication<Application>().filesDir, "media/me.webp")
        f.parentFile?.mkdirs()
        f.writeBytes(prepared.bytes)
        prefs.avatarPath = f.absolutePath
        // The query suffix gives the same file a new path string, so image loaders reload it.
        // prefs keep the plain path.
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


    fun chooseNotifPrivacy(p: NotifPrivacy) {
        notifPrivacy = p
        prefs.notifPrivacy = p
    }

    // ---- SIGN IN ------------------------------------------------------------------------

    fun signInWithGoogle(activity: Context) = viewModelScope.launch {
        busy = true; error = null
        when (val r = auth.signInWithGoogle(activity)) {
            is AuthManager.SignIn.Ok -> {
                // An existing profile goes straight home. A new account goes to handle choice,
                // with its name kept in pendingName. Cancelling changes neither stage nor error,
                // and busy is reset in every case.
                pendingName = r.name
                val existing = runCatching { auth.loadProfile() }.getOrNull()
                if (existing != null) { profile = existing; enterHome() }
                else stage = Stage.HANDLE
            }
            AuthManager.SignIn.Cancelled -> Unit
            is AuthManager.SignIn.Failed -> error = r.message
        }
        busy = false
    }

    fun enterDemo() = viewModelScope.launch {
        // Stored, so restore re-enters demo mode on the next launch of a debug build.
        prefs.demo = true
        profile = Profile(uid = "demo", handle = "you", displayName = "You")
        enterHome(true)
    }

    // ---- HANDLE (username) --------------------------------------------------------------


    fun onHandleChanged(h: String) {
        handle = h
        handleJob?.cancel()
        // Under three characters no request is made. "ab" shows TOO_SHORT, while "abc" waits 400
        // ms and then asks auth.
        if (h.length < 3) { handleStatus = HandleStatus.TOO_SHORT; return }
        handleStatus = HandleStatus.CHECKING
        handleJob = viewModelScope.launch {
            // debounce typing before asking whether the handle is free
            delay(400)
            // A thrown check becomes ERROR rather than TAKEN.
            handleStatus = runCatching {
                if (auth.isHandleAvailable(h)) HandleStatus.AVAILABLE else HandleStatus.TAKEN
            }.getOrDefault(HandleStatus.ERROR)
        }
    }

    fun claimHandle() = viewModelScope.launch {
        busy = true
        // The display name falls back to the handle when sign-in supplied no name.
        val name = pendingName.ifBlank { handle }
        runCatching { auth.claimHandle(handle, name) }
            .onSuccess {
                profile = it
                myAvatar = myAvatar.copy(key = it.handle, name = it.displayName)
                // fresh = true sends a new account through the LOOK stage.
                enterHome(fresh = true)
            }
            .onFailure {
                // Only a failure whose message is exactly "taken" shows TAKEN.
                handleStatus = if (it.message == "taken") HandleStatus.TAKEN else HandleStatus.ERROR
            }
        busy = false
    }

    // ---- SIGN OUT -----------------------------------------------------------------------

    fun signOut() {
        // Clears the auth session, the demo flag and the profile before switching to sign-in.
        auth.signOut()
        prefs.demo = false
        profile = null
        Graph.clear()
        // Setting graph to null empties every list that follows it through snapshotFlow, and turns
        // graph-based actions into no-ops.
        graph = null
        stage = Stage.SIGN_IN
    }

    /**
     * Runs on construction, after every property is set (restore may enter
     * home at once), so stage shows LOADING until restore picks the first screen.
     */
    init { restore() }
}
