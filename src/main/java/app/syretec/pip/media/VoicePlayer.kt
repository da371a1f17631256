package app.syretec.pip.media

import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Inline voice-note playback. One player at a time; tapping the active one
 * stops it. Exposes the playing id plus 0..1 progress so the UI can draw a
 * filling bar.
 */
class VoicePlayer {
    private var player: MediaPlayer? = null
    private var ticker: Job? = null

    var playingId by mutableStateOf<String?>(null)
        private set
    var progress by mutableStateOf(0f)
        private set

    @Suppress("TooGenericExceptionCaught")
    fun toggle(scope: CoroutineScope, id: String, path: String) {
        if (playingId == id) {
            stop()
            return
        }
        // Release any current clip first so only one player exists at a time.
        stop()
        val p = MediaPlayer()
        runCatching {
            p.setDataSource(path)
            p.prepare()
            p.start()
        }.onFailure {
            // Nothing is published on failure; the previous clip is already stopped, so playingId
            // stays null.
            p.release()
            return
        }
        player = p
        playingId = id
        progress = 0f
        // Natural end of the clip resets id and progress to idle.
        p.setOnCompletionListener { stop() }
        ticker = scope.launch {
            // Keep ticking only while this player is still the active one.
            while (isActive && player === p) {
                // Duration is non-positive when unknown; the guard avoids dividing by it.
                progress = if (p.duration > 0) {
                    p.currentPosition.toFloat() / p.duration
                } else {
                    0f
                }
                delay(100)
            }
        }
    }

    @Suppress("TooGenericExceptionCaught")
    fun stop() {
        ticker?.cancel()
        // Stop can throw depending on player state; release must still run.
        runCatching { player?.stop() }
        player?.release()
        player = null
        playingId = null
        progress = 0f
    }
}
