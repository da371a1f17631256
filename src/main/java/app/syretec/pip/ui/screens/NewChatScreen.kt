/*
 * Renders a stateless screen for starting a direct chat by handle. The caller owns the query text,
 * the search state and the found user, and this composable only displays them and reports edits
 * and taps through callbacks. Typed text is normalized before it reaches onQuery, and a string
 * state chooses which result line appears. Tapping a found user hands that RemoteUser to onStart.
 * Theme style flags switch corner sizes, border widths and label casing.
 */
package app.syretec.pip.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import app.syretec.pip.net.RemoteUser
import app.syretec.pip.ui.components.Avatar
import app.syretec.pip.ui.components.BarIcon
import app.syretec.pip.ui.components.TopBar
import app.syretec.pip.ui.theme.PipTheme
import app.syretec.pip.ui.theme.PipType
import app.syretec.pip.ui.theme.lookBackground

/** New chat: find someone by handle, start a DM. */
@Composable
fun NewChatScreen(
    query: String,
    onQuery: (String) -> Unit,
    state: String,
    result: RemoteUser?,
    myHandle: String,
    onStart: (RemoteUser) -> Unit,
    onBack: () -> Unit,
    onScan: () -> Unit,
    onNewGroup: () -> Unit,
) {
    val c = PipTheme.colors
    val s = PipTheme.style
    Column(Modifier.fillMaxSize().lookBackground()) {
        TopBar(
            title = "New chat",
            leading = { BarIcon(Icons.AutoMirrored.Filled.ArrowBack, "Back", onBack) },
            actions = { BarIcon(Icons.Outlined.QrCodeScanner, "Scan code", onScan) },
        )
        Column(Modifier.padding(16.dp)) {
            Text("Find someone by their handle", color = c.muted, style = PipType.small)
            Spacer(Modifier.height(8.dp))
            // With outlineAll set, the clip and the border both use a fixed 10.dp corner and the
            // stroke is 3.dp. Otherwise they use the theme's small corner and a 1.5.dp stroke.
            // Both shapes are computed the same way, so the outline follows the clipped edge.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(if (s.outlineAll) 10.dp else s.cornerSmall))
                    .background(c.input)
                    .border(
                        if (s.outlineAll) 3.dp else 1.5.dp,
                        c.line,
                        RoundedCornerShape(if (s.outlineAll) 10.dp else s.cornerSmall),
                    )
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("@", color = c.muted, style = PipType.body)
                Spacer(Modifier.width(4.dp))
                // onValueChange lowercases the input, keeps only letters, digits and underscores,
                // and cuts the result to 20 characters before calling onQuery. For example,
                // "Ana.Lee_99!" becomes "analee_99". The field displays the caller's query, so it
                // only shows what the caller stores back.
                BasicTextField(
                    value = query,
                    onValueChange = { v ->
                        onQuery(v.lowercase().filter { it.isLetterOrDigit() || it == '_' }.take(20))
                    },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = PipType.body.copy(color = c.inputFg),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        imeAction = ImeAction.Search,
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(c.accent),
                )
            }
            Spacer(Modifier.height(12.dp))

            // Only "searching", "none" and "found" draw anything, and any other state leaves this
            // spot blank. In "found" a null result also draws nothing. The result row uses the
            // surface colour only when its alpha is above 0.5 and falls back to chip otherwise.
            // The whole row is the click target that calls onStart.
            when (state) {
                "searching" -> Text("Looking…", color = c.muted, style = PipType.small)
                "none" -> Text("Nobody has that handle.", color = c.muted, style = PipType.small)
                "found" -> result?.let { u ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(s.cornerLarge))
                            .background(c.surface.takeIf { it.alpha > 0.5f } ?: c.chip)
                            .clickable { onStart(u) }
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The initial is the first character of displayName, uppercased, so "maya"
                        // shows "M".
                        Avatar(initial = u.displayName.take(1).uppercase())
                        Spacer(Modifier.width(12.dp))
                        // weight(1f) gives the name column the leftover width, which keeps the
                        // Chat label pinned to the right edge.
                        Column(Modifier.weight(1f)) {
                            Text(u.displayName, color = c.fg, style = PipType.name)
                            Text("@${u.handle}", color = c.muted, style = PipType.small)
                        }
                        // This label only marks the row as tappable. The click comes from the
                        // row's clickable modifier.
                        Text(
                            if (s.uppercaseTitles) "CHAT" else "Chat",
                            color = c.accent,
                            style = PipType.label,
                        )
                    }
                }
            }

            Spacer(Modifier.height(28.dp))
            // myHandle is shown exactly as passed, with an @ in front.
            Text(
                "Your handle is @$myHandle. Share it, or show your code from Settings.",
                color = c.muted,
                style = PipType.small,
            )
            Spacer(Modifier.height(20.dp))
            // clickable comes before padding, so the 8.dp vertical padding counts as part of the
            // tap area for onNewGroup.
            Text(
                if (s.uppercaseTitles) "NEW GROUP" else "New group",
                Modifier
                    .clickable { onNewGroup() }
                    .padding(vertical = 8.dp),
                color = c.accent,
                style = PipType.name,
            )
        }
    }
}
