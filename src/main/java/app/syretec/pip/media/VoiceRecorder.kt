package app.syretec.pip.media

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.File

/** Records a mic clip to an m4a in the cache dir, sampling amplitude for the waveform. */
class VoiceRecorder(private val context: Context) {
    data class Result(val file: File, val durationMs: Long, val waveform: List<Float>)

    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L
    private var ticker: Job? = null
    private val samples = mutableListOf<Float>()

    var elapsedMs by mutableStateOf(0L)
        private set

    /** Last ~40 amplitude samples (0..1) while recording — the live waveform.
     *  Updates every tick to animate a fluid, scrolling bar waveform. */
    var live by mutableStateOf(listOf<Float>())
        private set

    @Suppress("TooGenericExceptionCaught")
    fun start(scope: CoroutineScope): Boolean {
        val out = File(context.cacheDir, "voice-${System.currentTimeMillis()}.m4a")
        // The context-taking constructor exists from Android S; older versions use the deprecated
        // one.
        val mr = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context)
                  else @Suppress("DEPRECATION") MediaRecorder())
        mr.setAudioSource(MediaRecorder.AudioSource.MIC)
        mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mr.setAudioEncodingBitRate(48_000)
        mr.setAudioSamplingRate(44_100)
        mr.setOutputFile(out.absolutePath)
        // If prepare or start throws, the recorder is released, no state changes, and false is
        // returned.
        return runCatching {
            mr.prepare()
            mr.start()
        }.onFailure {
            mr.release()
        }.map {
            recorder = mr
            file = out
            startedAt = System.currentTimeMillis()
            samples.clear()
            elapsedMs = 0L
            live = emptyList()
            // Sample amplitude ~every 100ms; animate the last ~40 bars.
            ticker = scope.launch {
                while (isActive) {
                    delay(100)
                    // maxAmplitude reports the peak since the previous call, so each sample covers
                    // one ~100ms tick.
                    val amp = runCatching { mr.maxAmplitude }.getOrDefault(0)
                    // Scale by the 16-bit peak, 32767, into 0..1.
                    samples.add((amp / 32767f).coerceIn(0f, 1f))
                    // samples keeps the whole clip for the final waveform; only the live view is
                    // trimmed.
                    live = samples.takeLast(40)
                    elapsedMs = System.currentTimeMillis() - startedAt
                }
            }
            true
        }.getOrDefault(false)
    }

    /** Stop and return the clip, or null if nothing was recording, stopping failed, or it was too short (<700ms). */
    @Suppress("TooGenericExceptionCaught")
    fun stop(): Result? {
        ticker?.cancel()
        val mr = recorder ?: return null
        val f = file ?: return null
        // Stopping throws when no usable audio was captured; that counts as failure and the file
        // is deleted.
        val ok = runCatching { mr.stop() }.isSuccess
        mr.release()
        recorder = null
        // The clip now belongs to the caller, so a later cancel() leaves it alone.
        file = null
        val dur = System.currentTimeMillis() - startedAt
        return if (!ok || dur < 700) { f.delete(); null } else {
            Result(f, dur, downsample(samples, 32))
        }
    }

    fun cancel() {
        ticker?.cancel()
        runCatching { recorder?.stop() }
        recorder?.release()
        recorder = null
        file?.delete()
    }

    companion object {
        fun downsample(src: List<Float>, n: Int): List<Float> {
            // With no samples, return n flat bars at 0.2.
            if (src.isEmpty()) return List(n) { 0.2f }
            val out = (0 until n).map { i ->
                val a = src.size * i / n
                // Bucket i spans a until b; with 64 samples and n = 32 each holds 2. When n
                // exceeds the sample count, b is forced past a so no bucket is empty.
                val b = maxOf(a + 1, (i + 1) * src.size / n)
                src.subList(a, minOf(b, src.size)).maxOrNull() ?: 0f
            }
            // Normalize toward peak; floor so quiet speech still draws bars.
            val peak = out.maxOrNull()?.takeIf { it > .05f } ?: 1f
            return out.map { (it / peak).coerceIn(0.08f, 1f) }
        }
    }
}
