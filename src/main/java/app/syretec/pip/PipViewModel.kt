package app.syretec.pip

import android.app.Application

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import app.syretec.pip.auth.AuthManager
import app.syretec.pip.backup.BackupManager
import app.syretec.pip.backup.Drive
import app.syretec.pip.billing.Billing
import app.syretec.pip.data.Prefs
import app.syretec.pip.di.Graph
import app.syretec.pip.engine.Messenger
import app.syretec.pip.media.VoicePlayer
import app.syretec.pip.media.VoiceRecorder
import app.syretec.pip.model.AvatarInfo
import app.syretec.pip.model.Profile
import app.syretec.pip.net.RemoteUser
import app.syretec.pip.stickers.Giphy
import app.syretec.pip.ui.screens.BackupState
import app.syretec.pip.ui.screens.HandleStatus
import app.syretec.pip.ui.theme.Look
import app.syretec.pip.ui.theme.Looks

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Holds screen state as Compose snapshot state; the setters are private, so screens change state
 * only through this class's methods.
 */
class PipViewModel(application: Application) : AndroidViewModel(application) {
    val prefs = Prefs(application)

    val auth = AuthManager(application)

    private var backgroundedAt = 0L
    private var currentChat: String? = null
    private var driveToken: String? = null
    private var gifJob: Job? = null
    private var pendingData: Messenger.Outgoing? = null
    private var searchJob: Job? = null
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

    private var pendingName = ""

    var profile by mutableStateOf<Profile?>(null)
        private set

    var busy by mutableStateOf(false)
        private set

    var error by mutableStateOf<String?>(null)
        private set

    var handle by mutableStateOf("")
        private set

    var handleStatus by mutableStateOf(HandleStatus.IDLE)
        private set

    private var handleJob: Job? = null

    /** The conversation waiting to be opened, if any. */
    var pendingOpenConversation by mutableStateOf<String?>(null)

    // The deps container; null until built.
    var graph: Graph? = null
        private set

    /**
     * Looked up from lookId on every read, so changing lookId also changes the returned look.
     */
    val look: Look get() = Looks.byId(lookId)


    /**
     * Runs on construction, so stage shows LOADING until restore picks the first screen.
     */
    init { restore() }

    /**
     * Signed in with a stored uid and a loadable profile? Go home. Signed in but no profile?
     * Pick a handle. Otherwise intro on first launch, sign-in after that.
     */
    private fun restore() = viewModelScope.launch {
        // Both checks must pass, so a leftover demo pref in a release build falls through to the
        // normal sign-in path.
        if (prefs.demo && BuildConfig.DEBUG) {
            // Debug-only bypass: a throwaway profile, so the app is browsable with no account.
            profile = Profile("demo", prefs.handle ?: "you", "You")
            enterHome(true)
            return@launch
        }
        if (auth.configured && auth.uid != null) {
            // A failed profile load counts the same as no profile, so a thrown error also sends a
            // signed-in user to handle selection.
            val loaded = runCatching { auth.loadProfile() }.getOrNull()
            if (loaded != null) {
                profile = loaded
                enterHome()
            } else {
                stage = Stage.HANDLE
            }
            return@launch
        }
        stage = if (prefs.onboarded) Stage.SIGN_IN else Stage.INTRO
    }

    // ── intro ─────────────────────────────────────────────────────────────

    fun finishIntro() {
        // Persisted before the stage change, so later launches go to sign-in instead of the intro.
        prefs.onboarded = true
        stage = Stage.SIGN_IN
    }

    // ── look lab ──────────────────────────────────────────────────────────

    /** Finish the look lab: choosing a look drops you straight into the app. */
    fun finishLookChoice() = viewModelScope.launch {
        stage = Stage.HOME
    }

    /**
     * Starts true, so screens treat data as still syncing until it is cleared.
     */
    var syncing by mutableStateOf(true)
        private set

    val conversations by lazy { convFlow { it.observeAll() } }

    val archivedConversations by lazy { convFlow { it.observeArchived() } }

    private val updater by lazy { Updater(getApplication<Application>()) }

    var update by mutableStateOf<Updater.Update?>(null)
        private set

    var updateLine by mutableStateOf("Pip 1.0.4-debug")
        private set

    var searchResult by mutableStateOf<RemoteUser?>(null)
        private set

    var searchState by mutableStateOf("idle")
        private set

    var pendingInviteHandle by mutableStateOf<String?>(null)
        private set

    val picked: SnapshotStateList<RemoteUser> = mutableStateListOf()

    var groupTitle by mutableStateOf("")
        private set

    var testPushResult by mutableStateOf<String?>(null)
        private set

    private val giphy = Giphy()

    private val recorder by lazy { VoiceRecorder(getApplication<Application>()) }

    val player = VoicePlayer()

    var pending by mutableStateOf<PendingMedia?>(null)
        private set

    val downloading: SnapshotStateList<String> = mutableStateListOf()

    var gifQuery by mutableStateOf("")
        private set

    var gifs by mutableStateOf(emptyList<Giphy.Gif>())
        private set

    var gifSearching by mutableStateOf(false)
        private set

    var recording by mutableStateOf(false)
        private set

    var mediaError by mutableStateOf<String?>(null)
        private set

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

    var locked by mutableStateOf(false)
        private set

    var hiddenUnlocked by mutableStateOf(false)
        private set

    // Built on first use; stays empty if the deps container isn't up at that moment.
    val hiddenConversations by lazy {
        // The graph is read once here, and lazy caches the result, so this flow never picks up a
        // graph that is set later.
        val g = graph
        (g?.let {
            // Re-emits when either the hidden rows or the contacts change, so each row is rebuilt
            // against the current contact list.
            combine(it.db.conversations().observeHidden(), it.db.contacts().observeAll()) { rows, contacts ->
                rows.map { row -> row.toConversation(contacts) }
            }
        } ?: flowOf(emptyList()))
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    }

    private val drive = Drive()

    val mnemonic by lazy { BackupManager.mnemonic(getApplication<Application>()) }

    /**
     * Seeded from prefs once at construction; later pref writes are not reflected here unless this
     * is reassigned.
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
        repeat(12) { add("") }
    }

    var restoreBusy by mutableStateOf<String?>(null)
        private set

    var restoreError by mutableStateOf<String?>(null)
        private set

    private val billing by lazy {
        // Connects only on first access. The callback writes ownership to prefs even when there is
        // no profile; a null profile stays null.
        Billing(getApplication<Application>()) { owned ->
            prefs.supporter = owned
            profile = profile?.copy(supporter = owned)
        }.also { it.connect() }
    }

    var haptics by mutableStateOf(prefs.haptics)
        private set

    var linkPreviews by mutableStateOf(prefs.linkPreviews)
        private set

    var myAvatar by mutableStateOf(
        AvatarInfo(prefs.handle ?: "", prefs.displayName, prefs.avatarPath, prefs.avatarEmoji)
    )
        private set
}
