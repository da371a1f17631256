/*
 * Renders one conversation in Compose: flows for the conversation, its messages, who is typing and
 * the saved stickers are collected as state, and local state holds the composer text, the quoted
 * or edited message, open menus and the open panel. Per-message operations go through
 * MessageActions, and picking, capture, GIFs, stickers and voice go through MediaActions, whose
 * handlers are also provided to the bubbles through LocalMedia. Staged media takes the place of
 * everything below the top bar until it is sent or cancelled, and a running voice recording takes
 * the place of the composer row.
 */
package app.syretec.pip.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import app.syretec.pip.PipViewModel
import app.syretec.pip.engine.MessageEngine
import app.syretec.pip.model.Message
import app.syretec.pip.model.MessageKind
import app.syretec.pip.sendTypingIndicator
import app.syretec.pip.ui.components.BarIcon
import app.syretec.pip.ui.components.LocalMedia
import app.syretec.pip.ui.components.MessageBubble
import app.syretec.pip.ui.components.TopBar
import app.syretec.pip.ui.components.fmtDur
import app.syretec.pip.ui.theme.PipTheme
import app.syretec.pip.ui.theme.PipType
import app.syretec.pip.ui.theme.lookBackground
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File

/** Disappearing-message choices in seconds; 0 is off. */
private val timers = listOf(0, 300, 3600, 86400, 604800)

/**
 * The sheet shown above the composer; the Add button toggles only between NONE and ATTACH, and the
 * attach menu leads on to the GIF and sticker sheets.
 */
private enum class Panel { NONE, ATTACH, GIF, STICKER }

/**
 * One conversation: its messages over [MessageBubble], the typing line, message and media actions,
 * and the composer. [onOpen] shows a message's media; [onInfo], when given, opens the chat's info.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatScreen(
    vm: PipViewModel, convId: String, onBack: () -> Unit, onOpen: (Message) -> Unit,
    onInfo: (() -> Unit)? = null,
) {
    val c = PipTheme.colors
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each flow is remembered per convId, so recomposition reuses it; a new convId gets fresh
    // flows, and null or empty values show until the first emission.
    val conv by remember(convId) { vm.conversation(convId) }.collectAsState(null)
    val messages by remember(convId) { vm.messages(convId) }.collectAsState(emptyList())
    val typing by remember(convId) { vm.typing(convId) }.collectAsState(emptySet())
    val stickers by remember(convId) { vm.stickers() }.collectAsState(emptyList())

    var text by remember { mutableStateOf("") }
    var quote by remember { mutableStateOf<Message?>(null) }
    // The menu keeps editing and quote exclusive: Reply clears editing and Edit clears quote.
    var editing by remember { mutableStateOf<Message?>(null) }
    // Id of the message whose long-press menu is open; each bubble compares its own id, so at most
    // one menu shows.
    var menuFor by remember { mutableStateOf<String?>(null) }
    var barMenu by remember { mutableStateOf(false) }
    // Switches the overflow menu's content to the timer choices; dismissing the menu resets it, so
    // it reopens at the top level.
    var timerMenu by remember { mutableStateOf(false) }
    var panel by remember { mutableStateOf(Panel.NONE) }
    var caption by remember { mutableStateOf("") }
    var viewOnce by remember { mutableStateOf(false) }
    // The typing-indicator call still running, if any; a new one starts only after it finishes, so
    // keystrokes never stack up parallel sends.
    var typingJob by remember { mutableStateOf<Job?>(null) }
    // The file the camera writes into; TakePicture only reports success, so this uri is what gets
    // staged afterwards.
    var shot by remember { mutableStateOf<Uri?>(null) }

    // A null uri means the picker was cancelled and nothing is staged.
    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { vm.stage(it) }
    }
    val pickSticker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { vm.makeSticker(it) }
    }
    // Stages the shot only when the camera reports it saved the picture.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) shot?.let { vm.stage(it) }
    }
    // When the microphone permission is granted here, recording starts right away; a refusal does
    // nothing.
    val mic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) vm.startVoice()
    }

    val actions = MessageActions(
        react = { id, e -> vm.react(id, e) }, edit = { id, t -> vm.edit(id, t) },
        unsend = { vm.unsend(it) }, deleteForMe = { vm.deleteForMe(it) }, saveSticker = { vm.saveSticker(it) },
    )
    // handlers copies the current LocalMedia handlers with open replaced by onOpen and is provided
    // again below, so bubbles open media through this screen's onOpen.
    val media = MediaActions(
        handlers = LocalMedia.current.copy(open = onOpen),
        pending = vm.pending,
        onPickMedia = {
            pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
        },
        onCamera = {
            val f = File(ctx.cacheDir, "camera/shot-${System.currentTimeMillis()}.jpg").apply { parentFile?.mkdirs() }
            shot = FileProvider.getUriForFile(ctx, "app.syretec.pip.files", f).also { camera.launch(it) }
        },
        onSendPending = { t, once -> vm.sendPending(convId, t, once) },
        onCancelPending = { vm.cancelPending() },
        gifConfigured = vm.giphy.configured, gifQuery = vm.gifQuery, onGifQuery = { vm.gifSearch(it) },
        gifs = vm.gifs, gifSearching = vm.gifSearching, onSendGif = { vm.sendGif(convId, it) },
        stickers = stickers, onSendSticker = { vm.sendSticker(convId, it) },
        onDeleteSticker = { vm.deleteSticker(it.id) }, onMakeSticker = { pickSticker.launch("image/*") },
        onVoiceStart = {
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED) vm.startVoice()
            else { mic.launch(Manifest.permission.RECORD_AUDIO); false }
        },
        onVoiceStop = { vm.stopVoice(convId, it) },
        recording = vm.recording, recordingMs = vm.recorder.elapsedMs,
    )

    // Trims the text and returns on empty; with a message being edited the text goes to
    // actions.edit for it, and with none it goes to vm.send along with any quoted message, after
    // which text, quote and editing are cleared.
    fun send() {
        val t = text.trim()
        if (t.isEmpty()) return
        editing?.let { actions.edit(it.id, t) } ?: vm.send(convId, t, quote)
        text = ""; quote = null; editing = null
    }

    CompositionLocalProvider(LocalMedia provides media.handlers) {
        Column(Modifier.fillMaxSize().lookBackground().imePadding().navigationBarsPadding()) {
            // Typing wins over the member list, e.g. two entries A and B read "A, B are typing…"
            // and one reads "A is typing…"; a direct chat with nobody typing gets no subtitle.
            val subtitle = when {
                typing.isNotEmpty() -> typing.joinToString(", ") + if (typing.size == 1) " is typing…" else " are typing…"
                conv?.isGroup == true -> conv?.memberNames?.joinToString(", ")
                else -> null
            }
            TopBar(
                title = conv?.title ?: "", subtitle = subtitle,
                leading = { BarIcon(Icons.AutoMirrored.Filled.ArrowBack, "Back", onBack) },
            ) {
                // The Info icon appears only when onInfo is given.
                if (onInfo != null) BarIcon(Icons.Outlined.Info, "Info", onInfo)
                Box {
                    BarIcon(Icons.Filled.MoreVert, "More", { barMenu = true })
                    // Dismissing closes the menu and resets timerMenu together.
                    DropdownMenu(barMenu, { barMenu = false; timerMenu = false }) {
                        // Each choice is listed with a check when it equals the chat's
                        // disappearSeconds, e.g. 3600 shows MessageEngine.timerLabel(3600) and 0
                        // shows Off; picking one sets it and closes the whole menu.
                        if (timerMenu) timers.forEach { s ->
                            val label = if (s == 0) "Off" else MessageEngine.timerLabel(s)
                            val mark = if (conv?.disappearSeconds == s) " ✓" else ""
                            DropdownMenuItem({ Text(label + mark) }, {
                                vm.setTimer(convId, s); barMenu = false; timerMenu = false
                            })
                        } else {
                            // Only flips timerMenu, so the menu stays open and redraws with the
                            // timer list.
                            DropdownMenuItem({ Text("Disappearing messages") }, { timerMenu = true })
                            val muted = conv?.muted == true
                            // The item sets the opposite of the muted value read at composition
                            // and closes the menu.
                            DropdownMenuItem({ Text(if (muted) "Unmute" else "Mute") }, {
                                vm.setMuted(convId, !muted); barMenu = false
                            })
                        }
                    }
                }
            }

            // Picked media waiting to be sent takes the place of the messages until it is sent or cancelled.
            val pending = media.pending
            if (pending != null) {
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    // Caption and view-once are reset after send or cancel, so the next staged
                    // item starts blank.
                    SendPreview(
                        pending, caption, { caption = it }, viewOnce, { viewOnce = it },
                        onSend = { media.onSendPending(caption, viewOnce); caption = ""; viewOnce = false },
                        onCancel = { media.onCancelPending(); caption = ""; viewOnce = false },
                    )
                }
                // Ends the column's content here, so the message list, panels and composer are not
                // drawn while media is staged.
                return@Column
            }
            // The newest message is at the bottom; a new one brings the list back to it.
            val listState = rememberLazyListState()
            // Keyed on the newest message's id, so it fires when a message arrives or is sent, not
            // on edits or reactions to older ones; with the reversed layout index 0 is the bottom.
            LaunchedEffect(messages.lastOrNull()?.id) { listState.scrollToItem(0) }
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), listState, reverseLayout = true) {
                // reverseLayout draws item 0 at the bottom, so the list is read newest first
                // through a reversed view of messages.
                val list = messages.asReversed()
                itemsIndexed(list, key = { _, m -> m.id }) { i, m ->
                    // The list runs newest first: the previous message on screen is the next index.
                    val first = list.getOrNull(i + 1)?.senderId != m.senderId
                    val last = list.getOrNull(i - 1)?.senderId != m.senderId
                    // The row's own long click covers bubbles with no click of their own; the
                    // empty onClick only satisfies combinedClickable.
                    Box(
                        Modifier.padding(horizontal = 10.dp, vertical = 2.dp)
                            .combinedClickable(onClick = {}, onLongClick = { menuFor = m.id })
                            // A media bubble's own click takes the press before the row sees it, so the
                            // long press is watched first; its release is then consumed so no tap follows.
                            .pointerInput(m.id) {
                                // Runs in the Initial pass, ahead of the bubble, and accepts a
                                // down even if already consumed. A timeout makes the block null,
                                // so held is true; an up ends it non-null, and a cancel, which
                                // returns null, is turned into Unit so it is not taken for a hold.
                                awaitEachGesture {
                                    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                                    val held = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                                        waitForUpOrCancellation(PointerEventPass.Initial) ?: Unit
                                    } == null
                                    if (held) {
                                        menuFor = m.id
                                        // Every event until all pointers lift is consumed, so the
                                        // bubble never sees the release as a tap.
                                        do {
                                            val e = awaitPointerEvent(PointerEventPass.Initial)
                                            e.changes.forEach { it.consume() }
                                        } while (e.changes.any { it.pressed })
                                    }
                                }
                            },
                    ) {
                        // Sender names show only in groups; first and last give the bubble its
                        // place in a run from one sender.
                        MessageBubble(m, showSender = conv?.isGroup == true, firstInGroup = first, lastInGroup = last)
                        DropdownMenu(menuFor == m.id, { menuFor = null }) {
                            // An unsent message keeps only Delete for me, plus Save sticker when
                            // it is a sticker with a local file.
                            val items = buildList<Pair<String, () -> Unit>> {
                                if (!m.unsent) {
                                    listOf("👍", "❤️", "😂").forEach { e ->
                                        val mine = m.reactions.any { it.mine && it.emoji == e }
                                        // Picking an emoji already chosen by the user sends null
                                        // and removes it, e.g. with a ❤️ of one's own the item
                                        // reads "❤️ ✓" and clears it; any other sets that emoji.
                                        add((if (mine) "$e ✓" else e) to { actions.react(m.id, if (mine) null else e) })
                                    }
                                    add("Reply" to { quote = m; editing = null })
                                }
                                if (m.mine && !m.unsent && m.kind == MessageKind.TEXT) {
                                    // Only the user's own text messages that are not unsent can be
                                    // edited; Edit loads the message text into the composer.
                                    add("Edit" to { editing = m; quote = null; text = m.text })
                                }
                                if (m.mine && !m.unsent) add("Unsend" to { actions.unsend(m.id) })
                                add("Delete for me" to { actions.deleteForMe(m.id) })
                                if (m.kind == MessageKind.STICKER && m.localPath != null) {
                                    add("Save sticker" to { actions.saveSticker(m.id) })
                                }
                            }
                            // Each item closes the menu before running its action.
                            items.forEach { (label, action) ->
                                DropdownMenuItem({ Text(label) }, { menuFor = null; action() })
                            }
                        }
                    }
                }
            }

            when (panel) {
                Panel.NONE -> {}
                // Photo and Camera close the panel before launching their picker; GIF and Sticker
                // switch to their sheet.
                Panel.ATTACH -> AttachMenu(
                    onPhoto = { panel = Panel.NONE; media.onPickMedia() },
                    onCamera = { panel = Panel.NONE; media.onCamera() },
                    onGif = { panel = Panel.GIF }, onSticker = { panel = Panel.STICKER },
                )
                // Picking a GIF sends it and closes the sheet; typing a query keeps it open.
                Panel.GIF -> GifSheet(
                    media.gifConfigured, media.gifQuery, media.onGifQuery, media.gifs, media.gifSearching,
                    onPick = { media.onSendGif(it); panel = Panel.NONE },
                )
                // Sending a sticker closes the sheet; deleting or making one leaves it open.
                Panel.STICKER -> StickerSheet(
                    media.stickers, onPick = { media.onSendSticker(it); panel = Panel.NONE },
                    onDelete = media.onDeleteSticker, onMake = media.onMakeSticker,
                )
            }

            // Editing takes precedence over a reply in this banner, e.g. replying shows "Replying
            // to" the sender name and the quoted text, cut to one line.
            val above = editing?.let { "Editing" } ?: quote?.let { "Replying to ${it.senderName}: ${it.text}" }
            if (above != null) Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text(above, color = c.muted, style = PipType.small, maxLines = 1, modifier = Modifier.weight(1f))
                // Cancel clears the composer text as well, in reply mode too.
                BarIcon(Icons.Filled.Close, "Cancel", { quote = null; editing = null; text = "" }, tint = c.muted)
            }

            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // While recording, the row shows only the elapsed time and the cancel and send
                // buttons; onVoiceStop gets false to discard and true to send.
                if (media.recording) {
                    Text("● Recording ${fmtDur(media.recordingMs)}", color = c.danger, style = PipType.body,
                        modifier = Modifier.weight(1f).padding(start = 8.dp))
                    BarIcon(Icons.Filled.Close, "Cancel recording", { media.onVoiceStop(false) }, tint = c.fg)
                    BarIcon(Icons.AutoMirrored.Filled.Send, "Send voice note", { media.onVoiceStop(true) }, tint = c.accent)
                    return@Row
                }
                // Add toggles the attach menu; from the GIF or sticker sheet it closes the panel.
                BarIcon(Icons.Filled.Add, "Attach", {
                    panel = if (panel == Panel.NONE) Panel.ATTACH else Panel.NONE
                }, tint = c.fg)
                // 999 dp corners give a pill; the outline style uses 10 dp.
                val shape = RoundedCornerShape(if (PipTheme.style.outlineAll) 10.dp else 999.dp)
                Box(
                    Modifier.weight(1f).clip(shape).background(c.input).border(1.dp, c.line, shape)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                ) {
                    // The placeholder sits under the field in the same Box and disappears once any
                    // text is entered.
                    if (text.isEmpty()) Text("Message", color = c.muted, style = PipType.body)
                    BasicTextField(
                        value = text,
                        onValueChange = { t ->
                            text = t
                            val g = vm.graph
                            if (t.isNotBlank() && g != null && typingJob?.isActive != true) {
                                // Fires only for non-blank text, a non-null vm.graph and no call
                                // still active; it runs on the IO dispatcher in the screen's
                                // scope.
                                typingJob = scope.launch(Dispatchers.IO) { sendTypingIndicator(g, convId) }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = PipType.body.copy(color = c.inputFg),
                        maxLines = 5,
                        cursorBrush = SolidColor(c.accent),
                    )
                }
                // The mic shows only while the text is blank and no edit is open, so blanking an
                // edit still shows Send, which send() then ignores.
                if (text.isBlank() && editing == null) BarIcon(Icons.Filled.Mic, "Record voice note", {
                    media.onVoiceStart()
                }, tint = c.fg)
                else BarIcon(Icons.AutoMirrored.Filled.Send, "Send", { send() }, tint = c.accent)
            }
        }
    }
}
