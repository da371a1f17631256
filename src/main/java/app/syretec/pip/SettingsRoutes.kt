package app.syretec.pip

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import app.syretec.pip.lock.AppLock
import app.syretec.pip.ui.screens.BackupScreen
import app.syretec.pip.ui.screens.ContactInfo
import app.syretec.pip.ui.screens.ContactInfoScreen
import app.syretec.pip.ui.screens.GroupActions
import app.syretec.pip.ui.screens.GroupInfoScreen
import app.syretec.pip.ui.screens.HiddenChatsScreen
import app.syretec.pip.ui.screens.MyCodeScreen
import app.syretec.pip.ui.screens.PrivacyScreen
import app.syretec.pip.ui.screens.RestoreScreen
import app.syretec.pip.ui.screens.SettingsScreen
import app.syretec.pip.ui.screens.SupporterScreen
import app.syretec.pip.ui.screens.scanInvite
import kotlinx.coroutines.flow.flow

/** The routes reached from settings, the hidden chats and a chat's info page ("info/{id}"). */
internal fun NavGraphBuilder.settingsRoutes(vm: PipViewModel, nav: NavHostController) {
    val back: () -> Unit = { nav.popBackStack() }
    composable("settings") {
        val photo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            uri?.let { vm.setAvatarPhoto(it) }
        }
        SettingsScreen(
            look = vm.lookId, supporter = vm.profile?.supporter == true, onLook = lookHandler(vm),
            darkMode = vm.darkMode, onDarkMode = darkModeHandler(vm),
            notifPrivacy = vm.notifPrivacy, onNotifPrivacy = notifPrivacyHandler(vm),
            avatar = vm.myAvatar, onEmoji = vm::setAvatarEmoji, onPhoto = { photo.launch("image/*") },
            onPrivacy = { nav.navigate("privacy") }, onBackup = { nav.navigate("backup") },
            onSupporter = { nav.navigate("supporter") }, onMyCode = { nav.navigate("mycode") },
            testPushResult = vm.testPushResult, onTestPush = { vm.testPush() },
            updateLine = vm.updateLine, onCheckUpdate = { vm.checkUpdate(manual = true) },
            onSignOut = vm::signOut, onBack = back,
        )
    }
    composable("privacy") {
        val activity = LocalContext.current as FragmentActivity
        PrivacyScreen(
            appLock = vm.appLock, lockUnavailable = AppLock.unavailable(activity), lockAfter = vm.lockAfter,
            blockScreenshots = vm.blockScreenshots, readReceipts = vm.readReceipts, typing = vm.typingIndicators,
            onAppLock = vm::chooseAppLock, onLockAfter = lockAfterHandler(vm),
            onBlockScreenshots = blockScreenshotsHandler(vm), onReadReceipts = readReceiptsHandler(vm),
            onTyping = typingIndicatorsHandler(vm), onDeleteAccount = { vm.deleteAccount {} }, onBack = back,
            linkPreviews = vm.linkPreviews, onLinkPreviews = LinkPreviewsSwitch(vm),
            haptics = vm.haptics, onHaptics = HapticsSwitch(vm),
        )
    }
    composable("backup") {
        val activity = LocalContext.current as FragmentActivity
        val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { r ->
            vm.drive.tokenFromConsent(activity, r.data)?.let { vm.driveReady(it) }
        }
        LaunchedEffect(Unit) { refreshRemote(vm); authorizeDrive(vm, activity, consent) }
        BackupScreen(
            vm.backup, onBackUp = { vm.backUpNow() }, onConfirmPhrase = vm::confirmPhrase,
            onShowPhrase = vm::showPhrase, onAuto = vm::chooseAutoBackup,
            onRestore = { nav.navigate("restore") }, onBack = back,
        )
    }
    composable("restore") {
        LaunchedEffect(Unit) { refreshRemote(vm) }
        RestoreScreen(
            vm.restoreWords, restoreWordHandler(vm), suggestHandler(vm), vm.backup.remote, vm.restoreBusy, vm.restoreError,
            onRestore = { vm.restoreNow { vm.restoreProfileAndFinish { nav.popBackStack("chats", false) } } },
            onBack = back,
        )
    }
    composable("supporter") {
        val activity = LocalContext.current as FragmentActivity
        SupporterScreen(
            owned = vm.profile?.supporter == true, price = vm.billing.price, status = vm.billing.status ?: "",
            onBuy = { vm.billing.buy(activity) }, onBack = back,
        )
    }
    composable("mycode") {
        MyCodeScreen(handle = vm.profile?.handle ?: "", name = vm.profile?.displayName ?: "", onBack = back)
    }
    composable("hidden") {
        val hidden by vm.hiddenConversations.collectAsState()
        // Going to the background locks them again.
        if (!vm.hiddenUnlocked) LaunchedEffect(Unit) { nav.popBackStack() }
        else HiddenChatsScreen(hidden, onOpen = { nav.navigate("chat/${it.id}") }, onBack = back)
    }
    composable("info/{id}") { entry -> ChatInfo(vm, nav, entry.arguments?.getString("id") ?: return@composable) }
}

/** The hidden chats, after the device unlock. */
internal fun openHidden(activity: FragmentActivity, vm: PipViewModel, nav: NavHostController) =
    AppLock.prompt(activity, "Unlock hidden chats") { ok -> if (ok) { vm.hiddenUnlocked(); nav.navigate("hidden") } }

/** onScan: a camera picture whose QR code holds an invite link opens that handle's chat. */
@Composable
internal fun rememberScanner(vm: PipViewModel): () -> Unit {
    val context = LocalContext.current
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { picture ->
        if (picture == null) return@rememberLauncherForActivityResult
        val handle = scanInvite(picture)
        if (handle != null) vm.pendingInviteHandle = handle
        else Toast.makeText(context, "No Pip code in that picture", Toast.LENGTH_SHORT).show()
    }
    return { camera.launch(null) }
}

@Composable
private fun ChatInfo(vm: PipViewModel, nav: NavHostController, id: String) {
    val conv by remember(id) { vm.conversation(id) }.collectAsState(null)
    val hidden by remember(id) {
        flow { vm.graph?.db?.conversations()?.observe(id)?.collectHiddenFlag(this) }
    }.collectAsState(false)
    val c = conv ?: return
    val onMute: (Boolean) -> Unit = { vm.setMuted(id, it) }
    val onHide: (Boolean) -> Unit = { vm.setHidden(id, it) }
    val onDelete = { vm.deleteConversation(id); nav.popBackStack("chats", false); Unit }
    if (c.isGroup) {
        val members by remember(id) { vm.members(id) }.collectAsState(emptyList())
        val role by remember(id) { vm.myRole(id) }.collectAsState("member")
        val actions = GroupActions(
            isAdmin = role == "admin", stillIn = role != "left" && role != "removed",
            onRename = { vm.renameGroup(id, it) }, onAddPeople = { nav.navigate("group/$id/add") },
            onRemove = { vm.removeMember(id, it) }, onLeave = { vm.leaveGroup(id) },
        )
        GroupInfoScreen(c.title, members.map { it.uid to it.name }, role, actions,
            c.muted, onMute, hidden, onHide, onDelete, onBack = { nav.popBackStack() })
    } else {
        val peerUid = remember(id) { vm.peerOf(id) }.collectAsState(null)
        val contact by remember(peerUid.value) { vm.contact(peerUid.value) }.collectAsState(null)
        val safety = remember { mutableStateOf<String?>(null) }
        LaunchedEffect(peerUid.value, contact?.identityKey) { updateSafetyNumber(vm, peerUid, safety) }
        val ct = contact ?: return
        ContactInfoScreen(
            ContactInfo(ct.uid, ct.name, ct.handle, ct.verified, ct.blocked, ct.identityChanged), c.avatar, safety.value,
            onVerify = { vm.setVerified(ct.uid, it) }, onBlock = { vm.setBlocked(ct.uid, it) },
            muted = c.muted, onMute = onMute, hidden = hidden, onHide = onHide, onDelete = onDelete,
            onBack = { nav.popBackStack() },
        )
    }
}
