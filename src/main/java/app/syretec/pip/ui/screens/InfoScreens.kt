/*
 * Builds the info pages for a direct chat and for a group on one scaffold: a back bar over a
 * scrolling, padded column, ending both with the same mute, hide and delete block. Every change
 * goes out through callbacks or GroupActions; the only state kept is the group's draft name.
 */
package app.syretec.pip.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import app.syretec.pip.model.AvatarInfo
import app.syretec.pip.ui.components.Avatar
import app.syretec.pip.ui.components.BarIcon
import app.syretec.pip.ui.components.TopBar
import app.syretec.pip.ui.theme.PipTheme
import app.syretec.pip.ui.theme.PipType
import app.syretec.pip.ui.theme.lookBackground

/** A direct chat's info page: the safety number and verify, block, then the chat's own switches. */
@Composable
fun ContactInfoScreen(
    info: ContactInfo, avatar: AvatarInfo, safetyNumber: String?,
    onVerify: (Boolean) -> Unit, onBlock: (Boolean) -> Unit,
    muted: Boolean, onMute: (Boolean) -> Unit, hidden: Boolean, onHide: (Boolean) -> Unit,
    onDelete: () -> Unit, onBack: () -> Unit,
) {
    val c = PipTheme.colors
    InfoPage(info.name, onBack) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(avatar, size = 56.dp)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(info.name, color = c.fg, style = PipType.title)
                Text("@${info.handle}", color = c.muted, style = PipType.small)
            }
        }
        SettingsLabel("Safety number")
        // The warning only adds a line; the number shown below is still whatever safetyNumber
        // holds.
        if (info.identityChanged) {
            Text("${info.name}'s safety number changed. Compare it again.", color = c.danger, style = PipType.small)
        }
        // A null safetyNumber shows this hint and also disables the Verified toggle.
        Text(safetyNumber ?: "No session yet: send a message first.", color = c.fg,
            style = PipType.body.copy(fontFamily = FontFamily.Monospace))
        Text("Compare it with the one on ${info.name}'s phone, in person or on a call.",
            color = c.muted, style = PipType.small)
        Toggle("Verified", "You compared the safety numbers", info.verified,
            enabled = safetyNumber != null, onChange = onVerify)
        // Block is offered whether or not a safety number exists.
        Toggle("Block", "Messages from ${info.name} are dropped", info.blocked, onChange = onBlock)
        ChatSwitches(muted, onMute, hidden, onHide, onDelete)
    }
}

/** A group's info page: the roster with your role, rename, add, remove, leave, then the chat's own switches. */
@Composable
fun GroupInfoScreen(
    title: String, members: List<Pair<String, String>>, myRole: String, actions: GroupActions,
    muted: Boolean, onMute: (Boolean) -> Unit, hidden: Boolean, onHide: (Boolean) -> Unit,
    onDelete: () -> Unit, onBack: () -> Unit,
) {
    val c = PipTheme.colors
    // Remembered per title, so when the title changes, including after a rename from this page,
    // the field resets to it.
    var name by remember(title) { mutableStateOf(title) }
    InfoPage(title, onBack) {
        // Rename, Add people, Leave and each Remove show only while actions.stillIn holds; Remove
        // also needs actions.isAdmin.
        if (actions.stillIn) {
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Group name") }, singleLine = true)
            // A blank draft is ignored; otherwise the trimmed name goes to onRename.
            SettingsLink("Rename") { if (name.isNotBlank()) actions.onRename(name.trim()) }
        }
        SettingsLabel("Members")
        // The user is shown once with their role and never through members.
        Text("You · $myRole", color = c.fg, style = PipType.body, modifier = Modifier.padding(vertical = 8.dp))
        // Each pair is a uid and a display name; only the uid goes to onRemove.
        members.forEach { (uid, memberName) ->
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(memberName, color = c.fg, style = PipType.body, modifier = Modifier.weight(1f))
                if (actions.isAdmin && actions.stillIn) {
                    Text("Remove", color = c.danger, style = PipType.small,
                        modifier = Modifier.clickable { actions.onRemove(uid) }.padding(4.dp))
                }
            }
        }
        if (actions.stillIn) {
            SettingsLink("Add people", actions.onAddPeople)
            Text("Leave group", color = c.danger, style = PipType.body,
                modifier = Modifier.clickable(onClick = actions.onLeave).padding(vertical = 10.dp))
        }
        ChatSwitches(muted, onMute, hidden, onHide, onDelete)
    }
}

/**
 * The top bar stays fixed while only the inner column scrolls, inside 16 dp padding.
 */
@Composable
private fun InfoPage(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize().lookBackground()) {
        TopBar(title, leading = { BarIcon(Icons.AutoMirrored.Filled.ArrowBack, "Back", onBack) })
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) { content() }
    }
}

/**
 * Shared by both pages, so mute, hide and delete look and act the same for direct chats and
 * groups.
 */
@Composable
private fun ChatSwitches(muted: Boolean, onMute: (Boolean) -> Unit, hidden: Boolean, onHide: (Boolean) -> Unit, onDelete: () -> Unit) {
    SettingsLabel("This chat")
    Toggle("Mute", "No notifications from this chat", muted, onChange = onMute)
    Toggle("Hide", "Only shows under hidden chats, behind the unlock", hidden, onChange = onHide)
    Spacer(Modifier.height(16.dp))
    // A single tap calls onDelete directly; this page adds no confirmation step.
    Text("Delete conversation", color = PipTheme.colors.danger, style = PipType.body,
        modifier = Modifier.clickable(onClick = onDelete).padding(vertical = 8.dp))
}
