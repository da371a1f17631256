/*
 * Stateless Compose screens for the app lock: a full-screen locked view, the privacy settings page
 * and the list of hidden chats. Every value comes in as a parameter and every change goes out
 * through a callback, so the caller owns the state and must recompose with new values before a
 * switch or delay chip changes. The privacy page builds its relock-delay chips from lockDelays and
 * draws each on/off setting with the shared Toggle row. The hidden chats list passes the tapped
 * conversation back through onOpen.
 */
package app.syretec.pip.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.syretec.pip.model.Conversation
import app.syretec.pip.ui.components.Avatar
import app.syretec.pip.ui.components.BarIcon
import app.syretec.pip.ui.components.TopBar
import app.syretec.pip.ui.theme.PipTheme
import app.syretec.pip.ui.theme.PipType
import app.syretec.pip.ui.theme.lookBackground

/**
 * Pairs of a delay in seconds and its chip label, shown in this order. The first value is what
 * PrivacyScreen compares with lockAfter and sends to onLockAfter, with 0 meaning right away. A
 * lockAfter missing from this list, such as 120, leaves no chip highlighted.
 */
val lockDelays = listOf(0 to "Right away", 60 to "After 1 min", 300 to "After 5 min", 900 to "After 15 min")

/**
 * Shows a lock icon, a title and one button. Only the button calls onUnlock, so nothing else on
 * this screen leaves the locked state.
 */
@Composable
fun LockedScreen(onUnlock: () -> Unit) {
    val c = PipTheme.colors
    Column(
        Modifier.fillMaxSize().lookBackground().systemBarsPadding().padding(32.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Outlined.Lock, null, Modifier.size(56.dp), tint = c.fg)
        Spacer(Modifier.height(16.dp))
        // The theme style decides the case of the title, as it does for other theme-styled text.
        Text(if (PipTheme.style.uppercaseTitles) "PIP IS LOCKED" else "Pip is locked", color = c.fg, style = PipType.headline)
        Spacer(Modifier.height(24.dp))
        BigButton("Unlock", onClick = onUnlock)
    }
}

/**
 * All settings are hoisted. Link previews and haptics default to on with callbacks that do
 * nothing, so a caller that leaves them out gets two switches whose taps change nothing.
 */
@Composable
fun PrivacyScreen(
    appLock: Boolean, lockUnavailable: String?, lockAfter: Int, blockScreenshots: Boolean,
    readReceipts: Boolean, typing: Boolean, onAppLock: (Boolean) -> Unit,
    onLockAfter: (Int) -> Unit, onBlockScreenshots: (Boolean) -> Unit,
    onReadReceipts: (Boolean) -> Unit, onTyping: (Boolean) -> Unit,
    onDeleteAccount: () -> Unit, onBack: () -> Unit,
    linkPreviews: Boolean = true, onLinkPreviews: (Boolean) -> Unit = {},
    haptics: Boolean = true, onHaptics: (Boolean) -> Unit = {},
) {
    val c = PipTheme.colors
    Column(Modifier.fillMaxSize().lookBackground()) {
        TopBar("Privacy", leading = { BarIcon(Icons.AutoMirrored.Filled.ArrowBack, "Back", onBack) })
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            // The app lock switch is disabled whenever lockUnavailable holds a message. That
            // message is then shown in the danger colour just below as the reason.
            Toggle("App lock", "Use your fingerprint, face or screen lock to open Pip",
                appLock, enabled = lockUnavailable == null, onChange = onAppLock)
            if (lockUnavailable != null) {
                Text(lockUnavailable, color = c.danger, style = PipType.small,
                    modifier = Modifier.padding(bottom = 8.dp))
            }
            // The delay chips and the hidden-chats note appear only while the app lock is on.
            // Turning the lock off hides them, but lockAfter stays as the caller last set it.
            if (appLock) {
                Text("Lock again", color = c.muted, style = PipType.label,
                    modifier = Modifier.padding(top = 4.dp, bottom = 6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    lockDelays.forEach { (sec, label) ->
                        val selected = lockAfter == sec
                        // A chip is highlighted only when its seconds value equals lockAfter
                        // exactly. Tapping it calls onLockAfter(sec) even if it is already
                        // selected.
                        Box(Modifier
                            .clip(RoundedCornerShape(PipTheme.style.cornerSmall))
                            .background(if (selected) c.accent else c.chip)
                            .clickable { onLockAfter(sec) }
                            .padding(horizontal = 10.dp, vertical = 8.dp)) {
                            Text(label, color = if (selected) c.accentFg else c.fg, style = PipType.small)
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text("Hidden chats also need an unlock. Hide a chat from its info page.",
                    color = c.muted, style = PipType.small)
                Spacer(Modifier.height(8.dp))
            }
            Toggle("Block screenshots", "Chats and media can't be captured or shown in the recents screen",
                blockScreenshots, onChange = onBlockScreenshots)
            Toggle("Read receipts", "Let people see when you've read their messages", readReceipts, onChange = onReadReceipts)
            Toggle("Typing indicators", "Show others when you're typing", typing, onChange = onTyping)
            Toggle("Link previews",
                "Your phone fetches a title for links you send; the other side never contacts the site",
                linkPreviews, onChange = onLinkPreviews)
            Toggle("Haptics", "Little taps on send, reactions and swipes", haptics, onChange = onHaptics)

            Spacer(Modifier.height(32.dp))
            // Tapping the label calls onDeleteAccount directly. The padding comes after clickable,
            // so the padded area around the text also takes the tap.
            Text("Delete account", color = c.danger, style = PipType.body,
                modifier = Modifier.clickable(onClick = onDeleteAccount).padding(vertical = 8.dp))
            Text("Removes your handle, keys and any undelivered messages from the server, and wipes this phone's copy.",
                color = c.muted, style = PipType.small)
        }
    }
}

/**
 * One settings row. Both the whole row and the Switch report changes: the row sends the inverse of
 * value, and the Switch sends its new checked state. When enabled is false, both stop taking taps
 * and the title turns muted.
 */
@Composable
internal fun Toggle(title: String, sub: String, value: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    val c = PipTheme.colors
    Row(
        Modifier.fillMaxWidth()
            .clickable(enabled = enabled) { onChange(!value) }.padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the two texts all the width the Switch and spacer leave, so the Switch
        // stays at the right edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = if (enabled) c.fg else c.muted, style = PipType.body)
            Text(sub, color = c.muted, style = PipType.small)
        }
        Spacer(Modifier.width(12.dp))
        Switch(checked = value, onCheckedChange = onChange, enabled = enabled)
    }
}

/**
 * Lists hidden conversations, keyed by id. Ids must be unique, because LazyColumn rejects
 * duplicate keys.
 */
@Composable
fun HiddenChatsScreen(conversations: List<Conversation>, onOpen: (Conversation) -> Unit, onBack: () -> Unit) {
    val c = PipTheme.colors
    Column(Modifier.fillMaxSize().lookBackground()) {
        TopBar("Hidden chats", leading = { BarIcon(Icons.AutoMirrored.Filled.ArrowBack, "Back", onBack) })
        // The empty message is drawn above the LazyColumn, which is still composed but has no
        // items.
        if (conversations.isEmpty()) {
            Text("Nothing hidden. Open a chat's info page and turn on Hide.",
                color = c.muted, style = PipType.body, modifier = Modifier.padding(24.dp))
        }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp)) {
            items(conversations, key = { it.id }) { conv ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(PipTheme.style.cornerLarge))
                        .clickable { onOpen(conv) }.padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Avatar(conv.avatar, size = 44.dp)
                    Spacer(Modifier.width(12.dp))
                    // Long names are cut to one line with an ellipsis, and weight keeps them from
                    // pushing the row past the screen width.
                    Text(conv.title, color = c.fg, style = PipType.body, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
