/*
 * Shows one message's media full screen on black, reading the message as a flow from the view
 * model. Videos play in a platform VideoView that starts as soon as it is created. Photos, GIFs
 * and stickers load from the local file through Coil's AsyncImage. For an incoming view-once
 * message the save button is hidden, and the message is consumed when the screen leaves
 * composition.
 */
package app.syretec.pip.ui.screens

import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import app.syretec.pip.PipViewModel
import app.syretec.pip.model.MessageKind
import coil3.compose.AsyncImage
import java.io.File

/**
 * One message's photo, GIF, sticker or video, full screen, with close and "Save sticker". An
 * incoming view-once message is consumed when the viewer closes.
 */
@Composable
fun MediaViewerScreen(vm: PipViewModel, msgId: String, onClose: () -> Unit) {
    // remember(msgId) keeps one flow per id, so recomposition does not subscribe again. The value
    // is null until the first emission, and until then only the close button is drawn.
    val m by remember(msgId) { vm.message(msgId) }.collectAsState(null)
    // While m is null this is false, so the view-once effect can only start once the message has
    // loaded.
    val once = m?.let { it.viewOnce && !it.mine } == true
    // onDispose runs when the screen leaves composition or msgId changes, so the message is
    // consumed on close, not on open.
    if (once) DisposableEffect(msgId) { onDispose { vm.consumeViewOnce(msgId) } }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        val path = m?.localPath
        if (path != null) {
            if (m?.kind == MessageKind.VIDEO) AndroidView(
                { VideoView(it).apply { setVideoPath(path); start() } },
                Modifier.fillMaxSize(),
            ) else AsyncImage(File(path), "Media", Modifier.fillMaxSize())
        }
        Row(Modifier.fillMaxWidth().statusBarsPadding().align(Alignment.TopStart)) {
            IconButton(onClose, content = MediaViewerIcons.closeIcon)
            // Save needs a loaded file that is not a video and not incoming view-once. For
            // example, my own view-once photo has mine true, so once is false and Save shows.
            if (path != null && !once && m?.kind != MessageKind.VIDEO) {
                IconButton({ vm.saveSticker(msgId) }, content = MediaViewerIcons.saveStickerIcon)
            }
        }
    }
}
