/*
 * Renders the body of a media message inside a chat bubble. MediaContent reads the MediaHandlers
 * provided through LocalMedia and hands them to a voice, sticker or picture body. Each body
 * decides what to show from the message's local path and the handlers' downloading set; the voice
 * body also uses the handlers' playing id and progress. Taps call back into the handlers to open,
 * download or toggle playback. fmtDur formats a millisecond duration as minutes and zero-padded
 * seconds for the voice label and the video badge.
 */
package app.syretec.pip.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import app.syretec.pip.model.Message
import app.syretec.pip.model.MessageKind
import app.syretec.pip.ui.theme.PipTheme
import app.syretec.pip.ui.theme.PipType

import coil3.compose.AsyncImage

import java.io.File

/**
 * Falls back to a default MediaHandlers() when no provider sets one. Because it is static,
 * changing the provided value recomposes everything below the provider, not only the composables
 * that read it.
 */
val LocalMedia = staticCompositionLocalOf { MediaHandlers() }

/** Dispatches a media message to its bubble body. */
@Composable
fun MediaContent(m: Message, fg: Color, fill: Color) {
    val media = LocalMedia.current
    // Every kind other than VOICE and STICKER, VIDEO included, goes to PictureContent.
    when (m.kind) {
        MessageKind.VOICE -> VoiceContent(m, fg, fill, media)
        MessageKind.STICKER -> StickerContent(m, media)
        else -> PictureContent(m, fg, media)
    }
}

@Composable
private fun PictureContent(m: Message, fg: Color, media: MediaHandlers) {
    val c = PipTheme.colors
    // Width divided by height, used only when both are present and positive; otherwise 4:3. For
    // example, 1080x1920 gives 0.5625, while a null or zero height gives 1.333.
    val ratio = ((m.width ?: 0).takeIf { it > 0 }?.let { w ->
        (m.height ?: 0).takeIf { it > 0 }?.let { h -> w.toFloat() / h } ?: (4f / 3f)
    }) ?: (4f / 3f)
    // The corner radius is the bubble radius minus 6dp, never below 4dp; an 18dp bubble gives
    // 12dp, and an 8dp bubble gives 4dp.
    val shape = RoundedCornerShape(maxOf(4.dp, PipTheme.style.bubbleRadius - 6.dp))
    // Width is capped at 260dp and the ratio is clamped to 0.5..2.2, so a 3000x1000 image (3.0) is
    // shown at 2.2. A tap opens the message if it has a local file and downloads it otherwise, and
    // this also applies while a view-once placeholder is showing.
    Box(
        modifier = Modifier
            .widthIn(max = 260.dp)
            .fillMaxWidth()
            .aspectRatio(ratio.coerceIn(0.5f, 2.2f))
            .clip(shape)
            .background(c.chip)
            .clickable { if (m.localPath != null) media.open(m) else media.download(m) },
        contentAlignment = Alignment.Center,
    ) {
        // Branch order matters here. The view-once checks come before the local-path check, so a
        // downloaded incoming view-once picture is never drawn inline. A view-once message that is
        // mine and not yet viewed falls through to the later branches.
        when {
            // Already opened view-once.
            m.viewOnce && m.viewed -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Outlined.VisibilityOff, null, tint = c.muted)
                Text("Opened", color = c.muted, style = PipType.small)
            }
            // View-once, not opened yet (incoming).
            m.viewOnce && !m.mine -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Outlined.Visibility, null, tint = c.fg)
                Text("Tap to view once", color = c.fg, style = PipType.small)
            }
            // Downloaded — show it.
            m.localPath != null -> {
                val file = File(m.localPath)
                AsyncImage(
                    model = file,
                    contentDescription = if (m.kind == MessageKind.VIDEO) "Video" else "Photo",
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(ratio.coerceIn(0.5f, 2.2f)),
                    contentScale = ContentScale.Crop,
                )
                // The Box centres its children, so the play circle sits over the middle of the
                // thumbnail.
                if (m.kind == MessageKind.VIDEO) {
                    Box(
                        modifier = Modifier
                            .size(52.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.55f)),
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Filled.PlayArrow, "Play", tint = Color.White) }
                }
            }
            // Download in progress.
            media.downloading.contains(m.id) -> CircularProgressIndicator(color = c.accent)
            else -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Outlined.Download, null, tint = c.fg)
                // The size is in mebibytes; 5242880 bytes shows as "5.0 MB". Photos show only the
                // tap prompt.
                Text(
                    if (m.kind == MessageKind.VIDEO) "Video · ${"%.1f".format(m.size / 1048576.0)} MB"
                    else "Tap to download",
                    color = c.fg,
                    style = PipType.small,
                )
            }
        }
        // Video duration badge.
        if (m.kind == MessageKind.VIDEO && m.durationMs > 0) {
            // The badge is drawn after the when, so it overlays whichever branch was chosen, the
            // view-once placeholders included.
            Text(
                fmtDur(m.durationMs),
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(6.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color.Black.copy(alpha = 0.5f))
                    .padding(horizontal = 5.dp, vertical = 1.dp),
                color = Color.White,
                style = PipType.label,
            )
        }
    }
}

@Composable
private fun StickerContent(m: Message, media: MediaHandlers) {
    // A tap anywhere on the 160dp box calls open, even before a download exists.
    Box(
        modifier = Modifier.size(160.dp).clickable { media.open(m) },
        contentAlignment = Alignment.Center,
    ) {
        if (m.localPath != null) {
            val file = File(m.localPath)
            AsyncImage(file, "Sticker", modifier = Modifier.size(160.dp))
        } else if (media.downloading.contains(m.id)) {
            CircularProgressIndicator(color = PipTheme.colors.accent)
        } else {
            // The icon's own clickable takes taps on the icon, so tapping it downloads while
            // tapping elsewhere in the box calls open.
            Icon(Icons.Outlined.Download, null, tint = PipTheme.colors.fg,
                modifier = Modifier.clickable { media.download(m) })
        }
    }
}

@Composable
private fun VoiceContent(m: Message, fg: Color, fill: Color, media: MediaHandlers) {
    // playingId holds a single id, so at most one voice bubble shows Pause and a lit waveform at a
    // time.
    val playing = media.playingId == m.id
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(fg)
                .clickable { if (m.localPath != null) media.togglePlay(m) else media.download(m) },
            contentAlignment = Alignment.Center,
        ) {
            // The icon is tinted with fill when fill is mostly opaque, and with the theme
            // background otherwise.
            val icFg = if (fill.alpha > 0.5f) fill else PipTheme.colors.bg
            when {
                // The spinner shows only while no local file exists and a download is in progress.
                // Once the file exists, the Play or Pause icon shows.
                m.localPath == null && media.downloading.contains(m.id) ->
                    CircularProgressIndicator(Modifier.size(16.dp), color = icFg, strokeWidth = 2.dp)
                playing -> Icon(Icons.Filled.Pause, "Pause", tint = icFg, modifier = Modifier.size(20.dp))
                else -> Icon(Icons.Filled.PlayArrow, "Play", tint = icFg, modifier = Modifier.size(20.dp))
            }
        }
        Spacer(Modifier.width(8.dp))
        // Waveform — lit up to the playhead while playing.
        val bars = m.waveform.ifEmpty { List(24) { 0.3f } }
        // Each bar takes 5dp (a 3dp bar plus a 2dp gap). An empty waveform becomes 24 flat 0.3
        // bars, which is 120dp wide.
        Row(Modifier.height(26.dp).width((bars.size * 5).dp), verticalAlignment = Alignment.CenterVertically) {
            bars.forEachIndexed { i, v ->
                val lit = playing && i < (bars.size * media.playProgress).toInt()
                Spacer(
                    Modifier
                        .width(3.dp)
                        .height((4 + 20 * v).dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(if (lit) PipTheme.colors.accent else fg.copy(alpha = 0.85f)),
                )
                Spacer(Modifier.width(2.dp))
            }
        }
        Spacer(Modifier.width(6.dp))
        Text(fmtDur(m.durationMs), color = fg, style = PipType.small)
    }
}

/**
 * Integer division drops partial seconds, and minutes never roll into hours. For example, 125400
 * ms becomes 125 s and shows "2:05", while 3700000 ms shows "61:40".
 */
fun fmtDur(ms: Long): String {
    val s = ms / 1000
    return "${s / 60}:${String.format("%02d", s % 60)}"
}
