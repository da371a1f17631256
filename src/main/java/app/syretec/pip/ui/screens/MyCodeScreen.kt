/*
 * Turns a user's handle into an invite link and shows it as a QR code with the name, handle and a
 * button that shares the link. inviteLink builds the URL, qrBitmap encodes it into a bitmap in the
 * current look's colors, and MyCodeScreen lays these out. The bitmap is remembered by link and
 * colors, so it is rebuilt only when the handle or theme changes.
 */
package app.syretec.pip.ui.screens

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.syretec.pip.ui.components.BarIcon
import app.syretec.pip.ui.components.TopBar
import app.syretec.pip.ui.theme.PipTheme
import app.syretec.pip.ui.theme.PipType
import app.syretec.pip.ui.theme.lookBackground
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * The returned string is encoded in the QR, put in the shared message and printed under the
 * button, so all three always match.
 */
fun inviteLink(handle: String): String = "https://invite.example/i/$handle"

fun qrBitmap(text: String, size: Int, dark: Int, light: Int): Bitmap {
    // The matrix is requested at size by size, and the MARGIN hint of 1 keeps a one-module quiet
    // zone around the code.
    val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1))
    // The pixels run row by row, so index i maps to column i % size and row i / size; with size
    // 512, i = 513 gives column 1, row 1.
    val pixels = IntArray(size * size) { i ->
        if (m[i % size, i / size]) dark else light
    }
    // dark and light must be full ARGB ints, because ARGB_8888 takes alpha from the top byte and a
    // zero alpha would draw clear pixels.
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}

@Composable
fun MyCodeScreen(handle: String, name: String, onBack: () -> Unit) {
    val c = PipTheme.colors
    val s = PipTheme.style
    val ctx = LocalContext.current
    val link = inviteLink(handle)
    // QR uses the look's own foreground/background colors.
    val qr = remember(link, c.fg, c.bg) { qrBitmap(link, 512, c.fg.toArgb(), c.bg.toArgb()) }

    Column(modifier = Modifier.fillMaxSize().lookBackground(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        TopBar("My code",
            leading = { BarIcon(Icons.AutoMirrored.Filled.ArrowBack, "Back", onBack) })

        Column(modifier = Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(16.dp))
            // The QR sits on a rounded tile in the look's background color.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(s.cornerLarge))
                    .background(c.bg)
                    .padding(16.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The 512-pixel bitmap is scaled to fit 240dp, so the QR stays sharp on dense
                // screens.
                Image(bitmap = qr.asImageBitmap(), contentDescription = "QR code for @$handle",
                    modifier = Modifier.size(240.dp))
            }
            Spacer(Modifier.height(18.dp))
            Text(name, style = PipType.title, color = c.fg)
            Text("@$handle", style = PipType.body, color = c.muted)
            Spacer(Modifier.height(10.dp))
            Text("Friends scan this from New chat, or open the link. It only shares your handle.",
                style = PipType.small, color = c.muted, textAlign = TextAlign.Center)
            Spacer(Modifier.height(24.dp))
            // A chooser wraps the plain-text send intent, so the system asks each time which app
            // should get the message.
            BigButton("Share link", onClick = {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "Message me on Pip: $link")
                ctx.startActivity(Intent.createChooser(send, "Share your Pip link"))
            })
            Spacer(Modifier.height(8.dp))
            Text(link, style = PipType.small, color = c.muted)
        }
    }
}
