/*
 * Draws three stateless screens: backing up to Drive, entering the recovery phrase to restore, and
 * a one-time tip. Every value comes in as a parameter or from BackupState, and every user action
 * goes out through a callback. The caller owns the state and must recompose with new values before
 * anything on screen changes. BackupScreen switches between showing the phrase, a saved note,
 * backup progress and the nightly toggle, and links onward to restore. Besides scroll position,
 * RestoreScreen remembers only which word field last took focus, which drives both its border
 * highlight and its suggestion chips.
 */
package app.syretec.pip.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import app.syretec.pip.ui.components.BarIcon
import app.syretec.pip.ui.components.TopBar
import app.syretec.pip.ui.theme.PipTheme
import app.syretec.pip.ui.theme.PipType
import app.syretec.pip.ui.theme.lookBackground

import java.text.DateFormat
import java.util.Date

/* ---------------- backup ---------------- */

/**
 * Backup & recovery.
 */
@Composable
fun BackupScreen(
    st: BackupState,
    onBackUp: () -> Unit,
    onConfirmPhrase: () -> Unit,
    onShowPhrase: () -> Unit,
    onAuto: (Boolean) -> Unit,
    onRestore: () -> Unit,
    onBack: () -> Unit,
) {
    // Null in phrase, remote, message or busy means that part is absent, and each branch below
    // tests for it before drawing.
    val phrase = st.phrase
    val phraseConfirmed = st.phraseConfirmed
    val remote = st.remote
    val message = st.message
    val busy = st.busy
    val autoBackup = st.autoBackup
    val lastBackupAt = st.lastBackupAt
    Column(Modifier.fillMaxSize().lookBackground()) {
        TopBar("Backup", leading = { BarIcon(Icons.AutoMirrored.Filled.ArrowBack, "Back", onBack) })
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            Text(
                "An encrypted copy of your chats, media and keys goes to the hidden " +
                    "app folder of your Google Drive. Only your recovery phrase can open " +
                    "it. Google cannot read it, and neither can we.",
                color = PipTheme.colors.muted,
                style = PipType.body,
            )
            Spacer(Modifier.height(18.dp))

            // The phrase, when we have one to show
            if (phrase != null && !phraseConfirmed) {
                Text(
                    if (PipTheme.style.labelUppercase) "YOUR RECOVERY PHRASE" else "Your recovery phrase",
                    color = PipTheme.colors.accent,
                    style = PipType.label,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "Write these 12 words down and keep them somewhere safe. They are the " +
                        "only way to restore. We don't keep a copy.",
                    color = PipTheme.colors.fg,
                    style = PipType.small,
                )
                Spacer(Modifier.height(10.dp))
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(PipTheme.style.cornerLarge))
                        .background(PipTheme.colors.chip)
                        .padding(14.dp),
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Entries are cut into rows of three, and each cell is numbered from its
                        // row and column, so row 2, column 1 gets 2 * 3 + 1 + 1 = 8. Every cell
                        // has weight 1, so each takes an equal share of its row's width.
                        phrase.chunked(3).forEachIndexed { i, row ->
                            Row(Modifier.fillMaxWidth()) {
                                row.forEachIndexed { j, w ->
                                    Text(
                                        "${i * 3 + j + 1}. $w",
                                        modifier = Modifier.weight(1f),
                                        color = PipTheme.colors.fg,
                                        maxLines = 1,
                                        style = PipType.body.copy(fontFamily = FontFamily.Monospace),
                                    )
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                // Confirming only calls back. The screen switches to the saved note once the
                // caller reports phraseConfirmed.
                BigButton("I wrote it down", onClick = onConfirmPhrase)
                Spacer(Modifier.height(22.dp))
            } else if (phraseConfirmed) {
                Text(
                    "Recovery phrase saved on this phone.",
                    color = PipTheme.colors.ok,
                    style = PipType.small,
                )
                // The confirmed branch wins over a non-null phrase. So after this tap, the phrase
                // reappears only if the caller clears phraseConfirmed.
                Text(
                    "Show it again",
                    color = PipTheme.colors.accent,
                    style = PipType.small,
                    modifier = Modifier
                        .clickable(onClick = onShowPhrase)
                        .padding(vertical = 6.dp),
                )
                Spacer(Modifier.height(12.dp))
            }

            Text(
                if (PipTheme.style.labelUppercase) "GOOGLE DRIVE" else "Google Drive",
                color = PipTheme.colors.muted,
                style = PipType.label,
            )
            Spacer(Modifier.height(6.dp))
            // remote is shown exactly as given, and null reads as no backup yet.
            Text(
                if (remote != null) "In Drive: $remote" else "No backup in Drive yet.",
                color = PipTheme.colors.fg,
                style = PipType.body,
            )
            // A timestamp of zero or less is treated as never backed up. Any other value is taken
            // as milliseconds since the epoch and formatted in the device locale as a medium date
            // with a short time.
            if (lastBackupAt > 0) {
                Text(
                    "Last backed up " +
                        DateFormat.getDateTimeInstance(
                            DateFormat.MEDIUM,
                            DateFormat.SHORT,
                        ).format(Date(lastBackupAt)),
                    color = PipTheme.colors.muted,
                    style = PipType.small,
                )
            }
            Spacer(Modifier.height(12.dp))
            // While busy holds a status text, a spinner and that text replace the backup button. A
            // second backup therefore can't be started from here until the caller clears busy.
            if (busy != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        color = PipTheme.colors.accent,
                        modifier = Modifier.width(22.dp).height(22.dp),
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(busy, color = PipTheme.colors.fg, style = PipType.body)
                }
            } else {
                BigButton("Back up now", onClick = onBackUp)
            }
            if (message != null) {
                Spacer(Modifier.height(8.dp))
                // The colour is picked from the text prefix. A message starting with Backed up or
                // Restored shows in the success colour, and anything else, such as an error text,
                // in the danger colour. Wording changes in the caller must keep these prefixes to
                // keep the colours.
                Text(
                    message,
                    color = if (message.startsWith("Backed up") || message.startsWith("Restored")) {
                        PipTheme.colors.ok
                    } else {
                        PipTheme.colors.danger
                    },
                    style = PipType.small,
                )
            }

            Spacer(Modifier.height(16.dp))
            // The row tap sends the inverse of the current value, and the switch sends the value
            // it wants. Neither changes autoBackup itself, so the switch moves only when the
            // caller passes a new state back.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onAuto(!autoBackup) }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Back up every night", color = PipTheme.colors.fg, style = PipType.body)
                    Text(
                        "On Wi-Fi, when the battery isn't low",
                        color = PipTheme.colors.muted,
                        style = PipType.small,
                    )
                }
                Switch(checked = autoBackup, onCheckedChange = onAuto)
            }

            Spacer(Modifier.height(28.dp))
            Text(
                if (PipTheme.style.labelUppercase) "NEW PHONE?" else "New phone?",
                color = PipTheme.colors.muted,
                style = PipType.label,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "Restore replaces everything on this phone with the backup in your Drive. " +
                    "You will need the 12 words.",
                color = PipTheme.colors.muted,
                style = PipType.small,
            )
            Spacer(Modifier.height(8.dp))
            // This only reports the tap; opening the restore flow is left to onRestore.
            Text(
                "Restore from Drive",
                color = PipTheme.colors.accent,
                style = PipType.body,
                modifier = Modifier
                    .clickable(onClick = onRestore)
                    .padding(vertical = 8.dp),
            )

            // Keep the last control clear of the gesture bar on edge-to-edge phones.
            Spacer(Modifier.navigationBarsPadding().height(24.dp))
        }
    }
}

/* ---------------- restore ---------------- */

/**
 * Entry of the 12-word recovery phrase, with suggestions for the focused word.
 */
@Composable
fun RestoreScreen(
    words: List<String>,
    onWord: (Int, String) -> Unit,
    suggest: (String) -> List<String>,
    remote: String?,
    busy: String?,
    error: String?,
    onRestore: () -> Unit,
    onBack: () -> Unit,
) {
    // Index of the word field that last gained focus, or -1 before any has. Losing focus doesn't
    // reset it, so the highlight and suggestions stay with the last field touched.
    var focused by remember { mutableStateOf(-1) }
    Column(Modifier.fillMaxSize().lookBackground()) {
        TopBar("Restore", leading = { BarIcon(Icons.AutoMirrored.Filled.ArrowBack, "Back", onBack) })
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            Text(
                if (remote == null) "Looking for a backup in your Drive…"
                else "Found a backup in your Drive: $remote",
                color = PipTheme.colors.fg,
                style = PipType.body,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "Enter your 12-word recovery phrase. Restoring replaces everything currently on this phone.",
                color = PipTheme.colors.muted,
                style = PipType.small,
            )
            Spacer(Modifier.height(14.dp))

            // A 2-column grid of the 12 word fields.
            val fieldShape = RoundedCornerShape(if (PipTheme.style.outlineAll) 8.dp else PipTheme.style.cornerSmall)
            // Six rows of two fields make up the grid, with index i = row * 2 + col. For example,
            // row 3, column 1 is field 7, labelled 8. words must hold at least 12 entries, or the
            // lookup of words[i] throws.
            for (row in 0 until 6) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 3.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (col in 0 until 2) {
                        val i = row * 2 + col
                        // Only the field at the focused index gets the accent border; all others
                        // use the line colour.
                        Row(
                            Modifier
                                .weight(1f)
                                .clip(fieldShape)
                                .background(PipTheme.colors.input)
                                .border(
                                    1.dp,
                                    if (focused == i) PipTheme.colors.accent else PipTheme.colors.line,
                                    fieldShape,
                                )
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                "${i + 1}.",
                                color = PipTheme.colors.muted,
                                style = PipType.small,
                            )
                            Spacer(Modifier.width(6.dp))
                            // Input is lowercased and then every non-letter is dropped, so typing
                            // or pasting "Ab1 c" reaches onWord as "abc". The field always shows
                            // words[i], so text changes only once the caller stores the value. The
                            // last field offers Done and all others offer Next.
                            BasicTextField(
                                value = words[i],
                                onValueChange = { onWord(i, it.lowercase().filter(Char::isLetter)) },
                                singleLine = true,
                                textStyle = PipType.body.copy(
                                    color = PipTheme.colors.inputFg,
                                    fontFamily = FontFamily.Monospace,
                                ),
                                cursorBrush = SolidColor(PipTheme.colors.accent),
                                keyboardOptions = KeyboardOptions(
                                    capitalization = KeyboardCapitalization.None,
                                    imeAction = if (i == 11) ImeAction.Done else ImeAction.Next,
                                ),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .onFocusChanged { if (it.isFocused) focused = i },
                            )
                        }
                    }
                }
            }

            // Suggestions for the word being typed. Tapping one fills the field.
            val suggestions = if (focused in 0..11) suggest(words[focused]) else emptyList()
            // suggest runs on each recomposition with the focused field's current text. No chips
            // appear before any field has taken focus or when suggest returns an empty list.
            if (suggestions.isNotEmpty()) {
                Row(
                    Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A chip hands its whole word to onWord for the focused index, replacing
                    // whatever partial text was typed there.
                    suggestions.forEach { s ->
                        Box(
                            Modifier
                                .clip(RoundedCornerShape(PipTheme.style.cornerSmall))
                                .background(PipTheme.colors.chip)
                                .clickable { onWord(focused, s) }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                        ) { Text(s, color = PipTheme.colors.fg, style = PipType.small) }
                    }
                }
            }

            Spacer(Modifier.height(18.dp))
            if (busy != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        color = PipTheme.colors.accent,
                        modifier = Modifier.width(22.dp).height(22.dp),
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(busy, color = PipTheme.colors.fg, style = PipType.body)
                }
            } else {
                // The button's second argument is true only when a backup was found and all the
                // words are non-blank, so a single empty field turns it false. While busy is set,
                // a spinner and the busy text take the button's place.
                BigButton("Restore", remote != null && words.none { it.isBlank() }, onRestore)
            }
            if (error != null) {
                Spacer(Modifier.height(8.dp))
                Text(error, color = PipTheme.colors.danger, style = PipType.small)
            }

            Spacer(Modifier.navigationBarsPadding().height(24.dp))
        }
    }
}

/* ---------------- supporter ---------------- */

/**
 * One-time supporter tip.
 */
@Composable
fun SupporterScreen(
    owned: Boolean,
    price: String?,
    status: String,
    onBuy: () -> Unit,
    onBack: () -> Unit,
) {
    Column(Modifier.fillMaxSize().lookBackground()) {
        TopBar("Support the dev", leading = { BarIcon(Icons.AutoMirrored.Filled.ArrowBack, "Back", onBack) })
        Column(Modifier.fillMaxSize().padding(20.dp)) {
            Text(
                if (PipTheme.style.uppercaseTitles) "PIP IS FREE. ALL OF IT." else "Pip is free. All of it.",
                color = PipTheme.colors.fg,
                style = PipType.headline,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "No ads, no tracking, no subscription. If you like it, a one-time tip keeps it " +
                    "that way and unlocks a few extras as a thank-you.",
                color = PipTheme.colors.muted,
                style = PipType.body,
            )
            Spacer(Modifier.height(20.dp))
            // This is a fixed list of perks, drawn one bullet line each.
            listOf(
                "The four extra looks: Inkwell, Blip, Lumen and Zine",
                "A Supporter badge on your profile",
                "A warm feeling",
            ).forEach { line ->
                Text("•  $line", color = PipTheme.colors.fg, style = PipType.body, modifier = Modifier.padding(vertical = 3.dp))
            }
            Spacer(Modifier.height(28.dp))
            // When owned is true, a thank-you replaces both the tip button and the status line.
            if (owned) {
                Text(
                    "You're a Supporter. Thank you!",
                    color = PipTheme.colors.ok,
                    style = PipType.title,
                )
            } else {
                // When price is null, the label falls back to plain Tip and the button's second
                // argument is false.
                BigButton(if (price != null) "Tip $price" else "Tip", price != null, onBuy)
                Spacer(Modifier.height(8.dp))
                // The status "ready" is swapped for a fixed line about paying through Google Play,
                // and any other status is shown word for word.
                Text(
                    if (status == "ready") "One-time purchase through Google Play." else status,
                    color = PipTheme.colors.muted,
                    style = PipType.small,
                )
            }
        }
    }
}
