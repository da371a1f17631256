package app.syretec.pip

import android.view.WindowManager
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.syretec.pip.ui.components.LocalHaptics
import app.syretec.pip.ui.components.LocalMedia
import app.syretec.pip.ui.components.MediaHandlers
import app.syretec.pip.ui.screens.ChatListScreen
import app.syretec.pip.ui.screens.ChatScreen
import app.syretec.pip.ui.screens.DarkMode
import app.syretec.pip.ui.screens.HandleScreen
import app.syretec.pip.ui.screens.IntroScreen
import app.syretec.pip.ui.screens.LockedScreen
import app.syretec.pip.ui.screens.LookChooserScreen
import app.syretec.pip.ui.screens.MediaViewerScreen
import app.syretec.pip.ui.screens.NewChatScreen
import app.syretec.pip.ui.screens.NewGroupScreen
import app.syretec.pip.ui.screens.RowActions
import app.syretec.pip.ui.screens.SignInScreen
import app.syretec.pip.ui.theme.PipTheme
import app.syretec.pip.ui.theme.lookBackground
import kotlinx.coroutines.launch

/** The whole app: the chosen look's theme over one screen per [Stage]. */
@Composable
fun PipRoot(vm: PipViewModel) {
    val activity = LocalContext.current as FragmentActivity
    val dark = when (vm.darkMode) {
        DarkMode.SYSTEM -> isSystemInDarkTheme()
        DarkMode.LIGHT -> false
        DarkMode.DARK -> true
    }
    val media = MediaHandlers(
        download = { vm.download(it.id) }, downloading = vm.downloading.toSet(),
        playingId = vm.player.playingId, playProgress = vm.player.progress, togglePlay = vm::togglePlay,
    )
    PipTheme(look = vm.look, dark = dark) {
        CompositionLocalProvider(LocalHaptics provides vm.haptics, LocalMedia provides media) {
            if (vm.blockScreenshots) DisposableEffect(Unit) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                SecureWindowDisposable(activity)
            }
            vm.mediaError?.let { err -> LaunchedEffect(err) { showMediaError(activity, err, vm) } }
            when (vm.stage) {
                Stage.LOADING -> Box(Modifier.fillMaxSize().lookBackground())
                Stage.INTRO -> IntroScreen(onDone = vm::finishIntro)
                Stage.SIGN_IN -> SignInScreen(
                    busy = vm.busy, error = vm.error, firebaseConfigured = vm.auth.configured,
                    onGoogle = { vm.signInWithGoogle(activity) },
                    onDemo = if (BuildConfig.DEBUG) { { vm.enterDemo() } } else null,
                )
                Stage.HANDLE -> HandleScreen(
                    handle = vm.handle, onHandle = HandleChangedFunction(vm), status = vm.handleStatus,
                    busy = vm.busy, onClaim = { vm.claimHandle() },
                )
                Stage.LOOK -> LookChooserScreen(
                    selected = vm.lookId, supporter = vm.profile?.supporter == true,
                    onPick = lookHandler(vm), onDone = { vm.finishLookChoice() },
                )
                Stage.HOME ->
                    if (vm.locked) LockedScreen(onUnlock = { promptUnlock(activity, vm) }) else Home(vm)
            }
        }
    }
}

/** Home: the chat list and the screens reached from it. */
@Composable
private fun Home(vm: PipViewModel) {
    val nav = rememberNavController()
    val scope = rememberCoroutineScope()
    // A notification's conversation or an invite link, handed over by MainActivity.
    LaunchedEffect(vm.pendingOpenConversation) {
        val id = vm.pendingOpenConversation ?: return@LaunchedEffect
        vm.pendingOpenConversation = null
        nav.navigate("chat/$id") { popUpTo("chats") }
    }
    LaunchedEffect(vm.pendingInviteHandle) {
        val h = vm.pendingInviteHandle ?: return@LaunchedEffect
        vm.startChatByHandle(h)?.let { nav.navigate("chat/$it") { popUpTo("chats") } }
        vm.pendingInviteHandle = null
    }
    val rowActions = RowActions(
        onPin = { c, pin -> vm.setPinned(c.id, pin) },
        onArchive = { c, archive -> vm.setArchived(c.id, archive) },
    )
    NavHost(nav, startDestination = "chats") {
        composable("chats") {
            val conversations by vm.conversations.collectAsState()
            val archived by vm.archivedConversations.collectAsState()
            val hidden by vm.hiddenConversations.collectAsState()
            val activity = LocalContext.current as FragmentActivity
            ChatListScreen(
                conversations = conversations, onOpen = { nav.navigate("chat/${it.id}") },
                onSettings = { nav.navigate("settings") }, onScan = rememberScanner(vm), onCompose = { nav.navigate("new") },
                hiddenCount = hidden.size, onHidden = { openHidden(activity, vm, nav) }, archivedCount = archived.size,
                onArchived = { nav.navigate("archived") }, rowActions = rowActions,
                loading = vm.syncing, onRefresh = { refreshModel(vm) },
                update = vm.update?.versionName, onUpdate = vm::installUpdate,
            )
        }
        composable("archived") {
            val archived by vm.archivedConversations.collectAsState()
            ChatListScreen(
                conversations = archived, onOpen = { nav.navigate("chat/${it.id}") },
                onSettings = {}, onScan = {}, onCompose = {}, rowActions = rowActions,
                archivedMode = true, onBack = { nav.popBackStack() },
            )
        }
        composable("chat/{id}") { entry ->
            val id = entry.arguments?.getString("id") ?: return@composable
            LaunchedEffect(id) { openChat(vm, id) }
            DisposableEffect(id) { OpenedPlayerDisposable(vm) }
            ChatScreen(vm, id, onBack = { nav.popBackStack() }, onOpen = { nav.navigate("media/${it.id}") },
                onInfo = { nav.navigate("info/$id") })
        }
        composable("media/{id}") { entry ->
            MediaViewerScreen(vm, entry.arguments?.getString("id") ?: return@composable, onClose = { nav.popBackStack() })
        }
        composable("new") {
            NewChatScreen(
                query = vm.handleQuery, onQuery = { vm.handleQuery = it; vm.search(it) },
                state = vm.searchState, result = vm.searchResult, myHandle = vm.profile?.handle ?: "",
                onStart = { scope.launch { startChatAndOpen(vm, it, nav) } },
                onBack = { nav.popBackStack() }, onScan = rememberScanner(vm), onNewGroup = { nav.navigate("group") },
            )
        }
        composable("group") { GroupPicker(vm, nav, null) }
        composable("group/{id}/add") { entry -> GroupPicker(vm, nav, entry.arguments?.getString("id")) }
        settingsRoutes(vm, nav)
    }
}

/** A new group, or people to add to the group [id]. */
@Composable
private fun GroupPicker(vm: PipViewModel, nav: NavHostController, id: String?) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val existing by remember(id) { id?.let { vm.conversation(it) } ?: kotlinx.coroutines.flow.flowOf(null) }
        .collectAsState(null)
    NewGroupScreen(
        title = vm.groupTitle, onTitle = { vm.groupTitle = it },
        query = vm.handleQuery, onQuery = { vm.handleQuery = it; vm.search(it) },
        state = vm.searchState, result = vm.searchResult, picked = vm.picked,
        onPick = vm::pick, onUnpick = vm::unpick, busy = busy.value,
        existingTitle = if (id != null) existing?.title ?: "" else null,
        onCreate = {
            busy.value = true
            scope.launch { if (id != null) addPickedAndClose(vm, id, nav, busy) else createGroupAndOpen(vm, nav, busy) }
        },
        onBack = { nav.popBackStack() },
    )
}
