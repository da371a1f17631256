/*
 * Renders a stateless form for building a group. It has an optional title field, a handle search
 * field, the single search result, the picked people as removable chips and a bottom action
 * button. The caller owns all the values, and each edit or tap goes back through a callback so the
 * caller can pass new values in and the screen redraws from them. A non-null existingTitle
 * switches to add-people mode, which hides the title field, relabels the bar and button, and drops
 * the title requirement. The state string picks which result line shows under the search field.
 */
package app.syretec.pip.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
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
import app.syretec.pip.ui.components.Chip
import app.syretec.pip.ui.components.TopBar
import app.syretec.pip.ui.theme.PipTheme
import app.syretec.pip.ui.theme.PipType
import app.syretec.pip.ui.theme.lookBackground

// New group = a plain title + the handles to put in it.
//
// "Add people" reuses the same screen minus the title: you search by handle, pick who to
// bring in, and drop them into a group that already exists. A new group needs a title, so
// the create button is gated on it; adding to an existing group has nothing to ask for.

@Composable
fun NewGroupScreen(
    title: String,
    onTitle: (String) -> Unit,
    query: String,
    onQuery: (String) -> Unit,
    state: String,
    result: RemoteUser?,
    picked: List<RemoteUser>,
    onPick: (RemoteUser) -> Unit,
    onUnpick: (RemoteUser) -> Unit,
    busy: Boolean,
    /** The group we are adding to — its title here, which makes this the add-people flow. */
    existingTitle: String? = null,
    onCreate: () -> Unit,
    onBack: () -> Unit,
) {
    val c = PipTheme.colors
    val s = PipTheme.style
    // Only nullness decides the mode, so even an empty existingTitle string gives add-people mode.
    val adding = existingTitle != null
    Column(
        Modifier
            .fillMaxSize()
            .lookBackground(),
    ) {
        TopBar(
            title = if (adding) "Add people" else "New group",
            subtitle = existingTitle,
            actions = { BarIcon(Icons.AutoMirrored.Filled.ArrowBack, "Back", onBack) },
        )
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            // Both input fields share this shape through fieldMod. The outlineAll style uses fixed
            // 10dp corners; otherwise the theme's small corner is used.
            val shape = RoundedCornerShape(if (s.outlineAll) 10.dp else s.cornerSmall)
            // Input fields: filled with the input colour and outlined with the line colour.
            val fieldBorder = if (s.outlineAll) 3.dp else 1.5.dp
            // The order matters here. Clipping first makes the fill follow the rounded shape, the
            // border is drawn on the same shape, and padding comes last so it insets the content
            // rather than the border.
            val fieldMod = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(c.input)
                .border(fieldBorder, c.line, shape)
                .padding(horizontal = 14.dp, vertical = 12.dp)

            // A new group needs a title. Adding to one that exists does not.
            if (!adding) {
                Text("Group name", color = c.muted, style = PipType.small)
                Spacer(Modifier.height(6.dp))
                Row(fieldMod) {
                    // The hint shows only while the title is empty and disappears with the first
                    // typed character.
                    if (title.isEmpty()) Text("e.g. study group", color = c.muted, style = PipType.body)
                    // Input is cut to 40 characters before it reaches onTitle, so pasting 50
                    // characters passes on only the first 40. The field shows whatever title the
                    // caller hands back.
                    BasicTextField(
                        value = title,
                        onValueChange = { onTitle(it.take(40)) },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = PipType.body.copy(color = c.inputFg),
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Sentences,
                            imeAction = ImeAction.Next,
                        ),
                        singleLine = true,
                        cursorBrush = SolidColor(c.accent),
                    )
                }
                Spacer(Modifier.height(18.dp))
            }

            // People, looked up by handle.
            Text("Add people by handle", color = c.muted, style = PipType.small)
            Spacer(Modifier.height(6.dp))
            Row(fieldMod, verticalAlignment = Alignment.CenterVertically) {
                Text("@", color = c.muted, style = PipType.body)
                Spacer(Modifier.width(4.dp))
                // Every edit is normalised before it reaches onQuery: lowercased, kept to letters,
                // digits and underscore, and cut to 20 characters. For example, "Ann-Marie 99"
                // becomes "annmarie99". The "@" is a fixed label, so typing "@bob" yields "bob".
                BasicTextField(
                    value = query,
                    onValueChange = { v ->
                        onQuery(v.lowercase().filter { ch -> ch.isLetterOrDigit() || ch == '_' }.take(20))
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
            Spacer(Modifier.height(10.dp))

            // Any state other than these three strings shows nothing here. A "found" state with a
            // null result also shows nothing.
            when (state) {
                "searching" -> Text("Looking…", color = c.muted, style = PipType.small)
                "none" -> Text("Nobody has that handle.", color = c.muted, style = PipType.small)
                "found" -> result?.let { u ->
                    val already = picked.any { it.uid == u.uid }
                    // A result whose uid is already in picked is hidden, so the same person cannot
                    // be added twice from this row. Removing their chip brings the row back while
                    // the result is still shown.
                    if (!already) {
                        // Mostly opaque surfaces back the row; translucent ones fall back to the chip colour.
                        val plate = if (c.surface.alpha > 0.5f) c.surface else c.chip
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(s.cornerLarge))
                                .background(plate)
                                .clickable { onPick(u) }
                                .padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The avatar gets the first character of the display name, uppercased.
                            // An empty name gives an empty string.
                            Avatar(u.displayName.take(1).uppercase(), 36.dp)
                            Spacer(Modifier.width(12.dp))
                            // The weight makes the name column take the leftover width, which
                            // pushes the Add label to the row's right end.
                            Column(Modifier.weight(1f)) {
                                Text(u.displayName, color = c.fg, style = PipType.name)
                                Text("@${u.handle}", color = c.muted, style = PipType.small)
                            }
                            Text(if (s.uppercaseTitles) "ADD" else "Add", color = c.accent, style = PipType.label)
                        }
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            // The count and chips appear only once at least one person is picked.
            if (picked.isNotEmpty()) {
                Text("${picked.size} picked · tap to remove", color = c.muted, style = PipType.small)
                Spacer(Modifier.height(6.dp))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    for (u in picked) {
                        // Chips follow the order of picked. Tapping one hands that user to
                        // onUnpick.
                        Chip(text = "${u.displayName} ✕", modifier = Modifier.clickable { onUnpick(u) }, solid = true)
                    }
                }
            }

            // This weighted spacer takes the remaining height, so the button sits at the bottom of
            // the screen.
            Spacer(Modifier.weight(1f))
            val createLabel = if (adding) {
                // In add mode the label carries the count: two picked gives "Add 2", and none
                // gives plain "Add".
                if (picked.size > 0) "Add ${picked.size}" else "Add"
            } else {
                "Create group"
            }
            // A new group cannot be created nameless; adding to one never needed a name.
            val canCreate = !busy && picked.isNotEmpty() && (adding || title.isNotBlank())
            // For example, with busy false, two people picked and a title of only spaces, a new
            // group stays disabled. The same picks in add mode enable the button, and busy true
            // disables it in either mode.
            BigButton(createLabel, canCreate, onCreate)
            // The spacer adds the navigation bar inset plus 8dp, so the button clears the system
            // navigation bar.
            Spacer(Modifier.navigationBarsPadding().height(8.dp))
        }
    }
}
