package app.syretec.pip

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.syretec.pip.data.db.MsgKind
import app.syretec.pip.di.Graph
import app.syretec.pip.engine.Messenger
import app.syretec.pip.media.ImageUtil
import app.syretec.pip.media.VoicePlayer
import app.syretec.pip.model.Message
import app.syretec.pip.stickers.Giphy
import app.syretec.pip.ui.screens.Pending
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PipViewModel(
    app: Application,
    val giphy: Giphy,
    private val player: VoicePlayer,
) : AndroidViewModel(app) {

    var graph: Graph? = null
        private set

    // A staged attachment awaiting send.
    private var pendingData: Messenger.Outgoing? = null


    // ---- Media ----

    // Stage an attachment from a Uri and hold it until it is sent or cancelled.
    fun stage(uri: Uri) = viewModelScope.launch(Dispatchers.IO) {
        val ctx = getApplication<Application>()
        // An unknown type gives an empty string, which takes the image branch below.
        val mime = ctx.contentResolver.getType(uri).orEmpty()
        if (mime.startsWith("video")) {
            val bytes = ImageUtil.readAll(ctx, uri) ?: return@launch
            val vi = ImageUtil.videoInfo(ctx, uri)
            // Write the video thumbnail to the cache for the preview.
            val thumb = vi?.thumb?.let {
                java.io.File(ctx.cacheDir, "thumb-${System.nanoTime()}.webp").apply { writeBytes(it) }
            }
            // Every video is labelled "video/mp4", whatever its source type.
            pendingData = Messenger.Outgoing(
                bytes = bytes, mime = "video/mp4", kind = MsgKind.VIDEO,
                width = vi?.width, height = vi?.height, durationMs = vi?.durationMs,
            )
            setPending(Pending(thumb?.absolutePath, video = true,
                sizeBytes = bytes.size, tooBig = bytes.size > 12 * 1024 * 1024))
        } else {
            // If the image can't be prepared, an error is shown and nothing is staged.
            val p = ImageUtil.prepareImage(ctx, uri) ?: return@launch setMediaError("Couldn't read that image")
            val preview = java.io.File(ctx.cacheDir,
                "prev-${System.nanoTime()}.${if (p.mime == "image/gif") "gif" else "webp"}")
            preview.writeBytes(p.bytes)
            pendingData = Messenger.Outgoing(
                bytes = p.bytes, mime = p.mime,
                kind = if (p.mime == "image/gif") MsgKind.GIF else MsgKind.IMAGE,
                width = p.width, height = p.height,
            )
            setPending(Pending(preview.absolutePath, video = false,
                sizeBytes = p.bytes.size, tooBig = p.bytes.size > 12 * 1024 * 1024))
        }
    }

    fun cancelPending() { setPending(null); pendingData = null }

    // Send the staged attachment with the caption and view-once flag.
    fun sendPending(convId: String, caption: String, viewOnce: Boolean) {
        val d = pendingData ?: return
        // Staging is cleared before the send starts, so a second tap finds no pending data and
        // returns, and the same attachment is never sent twice.
        setPending(null); pendingData = null
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { graph?.messenger?.sendAttachment(convId, d.copy(viewOnce = viewOnce, caption = caption)) }
                .onFailure { setMediaError(it.message) }
        }
    }

    // Download an attachment, tracking it in downloading while it runs.
    fun download(msgId: String) = viewModelScope.launch(Dispatchers.IO) {
        // A second call for an id that is already downloading returns at once. The finally block
        // removes the id even if the download throws, so a later retry can run.
        if (downloading.contains(msgId)) return@launch
        downloading.add(msgId)
        try {
            val path = graph?.messenger?.downloadAttachment(msgId)
            if (path == null) setMediaError("Couldn't download that. It may have expired.")
        } finally {
            downloading.remove(msgId)
        }
    }

    // Mark a view-once message as consumed.
    fun consumeViewOnce(msgId: String) = viewModelScope.launch(Dispatchers.IO) {
        graph?.messenger?.consumeViewOnce(msgId)
    }

    /**
     * Messages without a local file are ignored.
     */
    fun togglePlay(m: Message) { m.localPath?.let { player.toggle(viewModelScope, m.id, it) } }

    // ---- Voice notes ----

    fun startVoice(): Boolean { val ok = recorder.start(viewModelScope); setRecording(ok); return ok }

    fun stopVoice(convId: String, send: Boolean) {
        setRecording(false)
        if (!send) { recorder.cancel(); return }
        val r = recorder.stop() ?: return
        viewModelScope.launch(Dispatchers.IO) {
            graph?.messenger?.sendAttachment(convId, Messenger.Outgoing(
                bytes = r.file.readBytes(), mime = "audio/mp4", kind = MsgKind.VOICE,
                durationMs = r.durationMs, waveform = r.waveform,
            ))
            // The temporary recording is deleted once the send call returns.
            r.file.delete()
        }
    }

    // ---- GIF search (debounced) ----

    private var gifJob: kotlinx.coroutines.Job? = null
    fun gifSearch(q: String) {
        setGifQuery(q)
        gifJob?.cancel()
        // Each keystroke cancels the previous job during its 300 ms wait, so only a query left
        // unchanged for 300 ms reaches Giphy.
        gifJob = viewModelScope.launch { delay(300); setGifSearching(true); setGifs(giphy.search(q)); setGifSearching(false) }
    }
}
