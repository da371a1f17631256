/*
 * Builds the two onboarding screens in Compose: a sign-in screen and a handle-picking screen. They
 * share a full-width button and a logo drawn from plain boxes. Both screens only render the values
 * passed in and report taps and edits through callbacks, so the caller owns busy, error, the
 * handle text and its status, and must pass the filtered handle back in. Colours and style flags
 * come from PipTheme, where outlineAll switches corner radii, borders and the hard shadow, and
 * uppercaseTitles switches capitalisation. The claim button can only be tapped once the caller
 * reports the handle as AVAILABLE.
 */
package app.syretec.pip.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.syretec.pip.ui.components.hardShadow
import app.syretec.pip.ui.theme.PipTheme
import app.syretec.pip.ui.theme.PipType
import app.syretec.pip.ui.theme.lookBackground

/** The app mark, drawn from plain shapes. */
@Composable
private fun PipLogo() {
    val c = PipTheme.colors
    // A 96dp rounded square in c.top holds a 64x40dp card in c.bg; the card's 6dp padding leaves a
    // 52x28dp area for the two bars and the dot.
    Box(
        modifier = Modifier
            .size(96.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(c.top),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .size(64.dp, 40.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(c.bg)
                .padding(6.dp),
        ) {
            // The weighted spacer pushes the dot to the right edge: 52 minus the 30dp bar and the
            // 8dp dot leaves a 14dp gap.
            Row {
                Spacer(Modifier.width(30.dp).height(6.dp).background(c.fg))
                Spacer(Modifier.weight(1f))
                // A corner size of 50 is a percentage, so the 8dp box becomes a circle.
                Box(Modifier.size(8.dp).clip(RoundedCornerShape(50)).background(c.accent))
            }
            Spacer(Modifier.height(6.dp))
            // The 46dp bar is shorter than the 52dp content width, so the second line ends 6dp
            // before the right edge.
            Spacer(Modifier.width(46.dp).height(6.dp).background(c.fg))
        }
    }
}

/**
 * The button is disabled when enabled is false: it takes the chip background and muted text, and
 * clickable ignores taps.
 */
@Composable
fun BigButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    val c = PipTheme.colors
    val style = PipTheme.style
    // Outlined styles use a fixed 12dp radius, while the others use the theme's small corner.
    val shape = RoundedCornerShape(if (style.outlineAll) 12.dp else style.cornerSmall)
    // The order of modifiers matters here. The shadow comes before clip, so it is drawn outside
    // the clipped shape. The border follows the background, so it paints on top of the fill. The
    // padding comes last, inside clickable, so the whole padded area takes taps.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (style.outlineAll) Modifier.hardShadow(4.dp, shape) else Modifier)
            .clip(shape)
            .background(if (enabled) c.accent else c.chip)
            .then(if (style.outlineAll) Modifier.border(3.dp, c.line, shape) else Modifier)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            if (style.uppercaseTitles) text.uppercase() else text,
            style = PipType.name,
            color = if (enabled) c.accentFg else c.muted,
        )
    }
}

/**
 * If firebaseConfigured is false, the Google button is disabled and a notice is shown. If onDemo
 * is null, the demo link is left out.
 */
@Composable
fun SignInScreen(
    busy: Boolean,
    error: String?,
    firebaseConfigured: Boolean,
    onGoogle: () -> Unit,
    onDemo: (() -> Unit)?,
) {
    val c = PipTheme.colors
    Column(
        Modifier
            .fillMaxSize()
            .lookBackground()
            .systemBarsPadding()
            .padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This spacer and the one after the tagline share the free height equally, which centres
        // the logo block above the footer.
        Spacer(Modifier.weight(1f))
        PipLogo()
        Spacer(Modifier.height(20.dp))
        Text(if (PipTheme.style.uppercaseTitles) "PIP" else "Pip", style = PipType.headline, color = c.fg)
        Spacer(Modifier.height(6.dp))
        Text(
            "Messages only you and your people can read.",
            style = PipType.body,
            color = c.muted,
        )
        Spacer(Modifier.weight(1f))

        Row(Modifier.padding(bottom = 18.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Lock, contentDescription = null, modifier = Modifier.size(14.dp), tint = c.muted)
            Spacer(Modifier.width(6.dp))
            Text(
                "End-to-end encrypted. Your Google account is only used to sign in.",
                style = PipType.small,
                color = c.muted,
            )
        }

        // While busy, the spinner replaces the button, so the Google sign-in cannot be started a
        // second time.
        if (busy) {
            CircularProgressIndicator(color = c.accent)
        } else {
            BigButton("Continue with Google", enabled = firebaseConfigured, onClick = onGoogle)
        }

        // The notice and any error stack under the button or spinner, and both stay visible while
        // busy.
        if (!firebaseConfigured) {
            Text(
                "Firebase is not configured in this build.",
                style = PipType.small,
                color = c.danger,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        if (error != null) {
            Text(error, style = PipType.small, color = c.danger, modifier = Modifier.padding(top = 8.dp))
        }

        if (onDemo != null) {
            Text(
                "Look around without an account",
                modifier = Modifier.padding(top = 16.dp).clickable(onClick = onDemo),
                style = PipType.small,
                color = c.muted,
            )
        }
    }
}

/**
 * Each edit goes through onHandle. The caller then supplies the new handle and the status that
 * belongs to it.
 */
@Composable
fun HandleScreen(
    handle: String,
    onHandle: (String) -> Unit,
    status: HandleStatus,
    busy: Boolean,
    onClaim: () -> Unit,
) {
    val c = PipTheme.colors
    val style = PipTheme.style
    Column(
        Modifier
            .fillMaxSize()
            .lookBackground()
            .systemBarsPadding()
            .padding(28.dp),
    ) {
        Spacer(Modifier.height(40.dp))
        Text(
            if (style.uppercaseTitles) "PICK A HANDLE" else "Pick a handle",
            style = PipType.headline,
            color = c.fg,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "People find you by it. Letters, numbers and underscores, 3 to 20 characters. You can change it later.",
            style = PipType.body,
            color = c.muted,
        )
        Spacer(Modifier.height(28.dp))

        val shape = RoundedCornerShape(if (style.outlineAll) 10.dp else style.cornerSmall)
        Row(
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(c.input)
                .border(if (style.outlineAll) 3.dp else 1.5.dp, c.line, shape)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The prefix is sized at 1.2 times the body text so it matches the text field's font
            // size.
            Text("@", style = PipType.headline.copy(fontSize = PipType.body.fontSize * 1.2f), color = c.muted)
            Spacer(Modifier.width(4.dp))
            // For example, typing "Ana.B_1" reaches onHandle as "anab_1". isLetterOrDigit also
            // accepts non-ASCII letters and digits. remember keeps the same lambda across
            // recompositions until onHandle changes.
            BasicTextField(
                value = handle,
                // Lowercase, keep only letters, digits and underscores, at most 20 characters.
                onValueChange = remember(onHandle) {
                    { it: String ->
                        onHandle(it.lowercase().filter { ch -> ch.isLetterOrDigit() || ch == '_' }.take(20))
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                textStyle = PipType.body.copy(color = c.inputFg, fontSize = PipType.body.fontSize * 1.2f),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    keyboardType = KeyboardType.Ascii,
                    imeAction = ImeAction.Done,
                ),
                singleLine = true,
                cursorBrush = SolidColor(c.accent),
            )
        }

        Spacer(Modifier.height(10.dp))
        // Each status maps to a message and a colour. IDLE gives an empty string, so the Text
        // stays in place and the layout does not jump.
        val (text, color) = when (status) {
            HandleStatus.IDLE -> "" to c.muted
            HandleStatus.TOO_SHORT -> "At least 3 characters." to c.muted
            HandleStatus.CHECKING -> "Checking…" to c.muted
            HandleStatus.TAKEN -> "Someone already has that one." to c.danger
            HandleStatus.AVAILABLE -> "Available." to c.ok
            HandleStatus.ERROR -> "Could not check. Try again." to c.danger
        }
        Text(text, style = PipType.small, color = color)

        Spacer(Modifier.height(24.dp))
        // The code preview appears only for an available handle and shows whatever handle is
        // currently typed.
        if (status == HandleStatus.AVAILABLE) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                HandleQr(handle)
                Spacer(Modifier.width(14.dp))
                Column {
                    Text("This is your code.", style = PipType.body, color = c.fg)
                    Text("Friends scan it to start a chat with @$handle.", style = PipType.small, color = c.muted)
                }
            }
        }

        // This weighted spacer pushes the button or spinner to the bottom of the screen.
        Spacer(Modifier.weight(1f))
        if (busy) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = c.accent)
            }
        } else {
            // The button is enabled only when the handle is AVAILABLE, so a handle that is too
            // short, taken, still being checked or failed to check cannot be claimed.
            BigButton("That's me", enabled = status == HandleStatus.AVAILABLE, onClick = onClaim)
        }
    }
}
