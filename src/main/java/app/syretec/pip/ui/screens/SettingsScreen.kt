/*
 * Builds the settings page as a stateless composable. Every current value arrives as a parameter
 * and every change leaves through a callback, so the caller owns the state and saves it. The page
 * is one scrolling column of sections made from three helpers: SettingsLabel heads a section,
 * SettingsLink draws a tappable accent line, and Choice draws a radio row. The look tiles come
 * from Looks.all, and the radio groups come from the DarkMode and NotifPrivacy entries, so a new
 * enum entry adds a row with no change here.
 */
package app.syretec.pip.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.syretec.pip.model.AvatarInfo
import app.syretec.pip.notif.NotifPrivacy
import app.syretec.pip.ui.components.Avatar
import app.syretec.pip.ui.components.BarIcon
import app.syretec.pip.ui.components.TopBar
import app.syretec.pip.ui.theme.LookId
import app.syretec.pip.ui.theme.Looks
import app.syretec.pip.ui.theme.PipTheme
import app.syretec.pip.ui.theme.PipType
import app.syretec.pip.ui.theme.lookBackground

/** The emoji offered for the avatar; "None" clears it. */
val avatarEmojis = listOf("🐦", "🦊", "🐱", "🐸", "🌵", "⭐")

/** Settings: look, brightness, notifications, avatar, the other settings pages, push test, updates, sign out. */
@Composable
fun SettingsScreen(
    look: LookId, supporter: Boolean, onLook: (LookId) -> Unit,
    darkMode: DarkMode, onDarkMode: (DarkMode) -> Unit,
    notifPrivacy: NotifPrivacy, onNotifPrivacy: (NotifPrivacy) -> Unit,
    avatar: AvatarInfo, onEmoji: (String?) -> Unit, onPhoto: () -> Unit,
    onPrivacy: () -> Unit, onBackup: () -> Unit, onSupporter: () -> Unit, onMyCode: () -> Unit,
    testPushResult: String?, onTestPush: () -> Unit,
    updateLine: String, onCheckUpdate: () -> Unit,
    onSignOut: () -> Unit, onBack: () -> Unit,
) {
    val c = PipTheme.colors
    Column(Modifier.fillMaxSize().lookBackground()) {
        TopBar("Settings", leading = { BarIcon(Icons.AutoMirrored.Filled.ArrowBack, "Back", onBack) })
        // Only the inner column scrolls, so the top bar stays put. The padding sits after
        // verticalScroll, so it pads the scrolled content rather than the viewport.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(avatar, size = 56.dp)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(avatar.name, color = c.fg, style = PipType.title)
                    Text("@${avatar.key}", color = c.muted, style = PipType.small)
                }
            }
            Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each emoji is passed to onEmoji as the chosen value, and the trailing None
                // passes null to clear it.
                avatarEmojis.forEach { e ->
                    Text(e, style = PipType.title, modifier = Modifier.clickable { onEmoji(e) }.padding(4.dp))
                }
                Text("None", color = c.accent, style = PipType.body, modifier = Modifier.clickable { onEmoji(null) }.padding(4.dp))
            }
            SettingsLink("Choose a photo", onPhoto)

            SettingsLabel("Look")
            Looks.all.forEach { l ->
                LookTile(l, selected = l.id == look, locked = !l.free && !supporter) { onLook(l.id) }
                Spacer(Modifier.height(8.dp))
            }

            SettingsLabel("Dark mode")
            // Passing null as sub makes Choice draw a single line with no blurb.
            DarkMode.entries.forEach { m -> Choice(m.label, null, m == darkMode) { onDarkMode(m) } }

            SettingsLabel("Notifications")
            NotifPrivacy.entries.forEach { p -> Choice(p.label, p.blurb, p == notifPrivacy) { onNotifPrivacy(p) } }
            SettingsLink("Send a test push", onTestPush)
            // The result line is shown only while testPushResult is non-null, so it appears after
            // the first test push reports back.
            testPushResult?.let { Text(it, color = c.muted, style = PipType.small) }

            SettingsLabel("More")
            SettingsLink("Privacy", onPrivacy)
            SettingsLink("Backup", onBackup)
            SettingsLink("Support the dev", onSupporter)
            SettingsLink("My code", onMyCode)

            SettingsLabel("About")
            Text(updateLine, color = c.fg, style = PipType.body)
            SettingsLink("Check for updates", onCheckUpdate)
            Spacer(Modifier.height(16.dp))
            // Sign out uses the danger colour and its own clickable text rather than SettingsLink,
            // so it does not span the full width.
            Text("Sign out", color = c.danger, style = PipType.body,
                modifier = Modifier.clickable(onClick = onSignOut).padding(vertical = 8.dp))
        }
    }
}

@Composable
internal fun SettingsLabel(text: String) {
    // The case follows the current theme style: "Look" is drawn as "LOOK" when labelUppercase is
    // set and as given otherwise.
    Text(if (PipTheme.style.labelUppercase) text.uppercase() else text, color = PipTheme.colors.muted,
        style = PipType.label, modifier = Modifier.padding(top = 18.dp, bottom = 6.dp))
}

@Composable
internal fun SettingsLink(text: String, onClick: () -> Unit) {
    // fillMaxWidth comes before clickable, so the whole row is the touch target, not just the
    // glyphs. The vertical padding comes after clickable, so it is tappable too.
    Text(text, color = PipTheme.colors.accent, style = PipType.body,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp))
}

@Composable
private fun Choice(title: String, sub: String?, selected: Boolean, onClick: () -> Unit) {
    // The row and the RadioButton share onClick, so tapping the label or the button picks the same
    // option.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onClick)
        Column {
            Text(title, color = PipTheme.colors.fg, style = PipType.body)
            sub?.let { Text(it, color = PipTheme.colors.muted, style = PipType.small) }
        }
    }
}
