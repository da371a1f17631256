/*
 * Turns picked images and videos into compact upload payloads. prepareImage reads a content Uri.
 * It passes GIFs through unchanged along with their bounds. Other images are decoded with
 * power-of-two subsampling, scaled so the longest edge fits a cap, and re-encoded through webp.
 * prepareSticker works on prepareImage's output: it crops a centred square and masks rounded
 * corners. The video helpers use MediaMetadataRetriever to read metadata and a small WebP poster
 * frame, and they turn any thrown failure into null.
 */
package app.syretec.pip.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream

object ImageUtil {
    /**
     * Default cap on the longest output edge for prepareImage.
     */
    private const val MAX_EDGE = 1600
    /**
     * Side length of every sticker, which is always a square.
     */
    private const val STICKER_EDGE = 512

    /** Downscale + re-encode to compact WebP. GIF passes through as image/gif. */
    fun prepareImage(context: Context, uri: Uri, maxEdge: Int = MAX_EDGE, quality: Int = 82): Prepared? {
        // A missing MIME type becomes a generic image type, so only an exact GIF type takes the
        // pass-through branch.
        val type = context.contentResolver.getType(uri) ?: "image/*"
        if (type == "image/gif") {
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // Only bounds are decoded here, to fill outWidth and outHeight without allocating
            // pixels.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            return Prepared(bytes, "image/gif", opts.outWidth, opts.outHeight)
        }
        val src = decode(context, uri, maxEdge) ?: return null
        // The factor is min(1, maxEdge / longest edge), so images are only shrunk. For example, a
        // 2000x1500 decode with a cap of 1600 gives 0.8 and becomes 1600x1200.
        val scaled = if (minOf(1f, maxEdge.toFloat() / maxOf(src.width, src.height)) < 1f)
            Bitmap.createScaledBitmap(src, (src.width * minOf(1f, maxEdge.toFloat() / maxOf(src.width, src.height))).toInt().coerceAtLeast(1), (src.height * minOf(1f, maxEdge.toFloat() / maxOf(src.width, src.height))).toInt().coerceAtLeast(1), true)
        else src
        return Prepared(webp(scaled, quality), "image/webp", scaled.width, scaled.height)
    }

    private fun decode(ctx: Context, uri: Uri, maxEdge: Int): Bitmap? {
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                return ImageDecoder.decodeBitmap(ImageDecoder.createSource(ctx.contentResolver, uri)) { d, info, _ ->
                    d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    var sample = 1
                    // Halves the size until both edges are within twice the cap. For example,
                    // 8000x6000 with a cap of 1600 stops at sample 4 and decodes at 2000x1500, and
                    // the caller then scales that down.
                    while (info.size.width / sample > maxEdge * 2 || info.size.height / sample > maxEdge * 2) sample *= 2
                    if (sample > 1) d.setTargetSampleSize(sample)
                }
            } catch (_: Throwable) { /* fall through to BitmapFactory */ }
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // Unreadable bounds mean the stream could not be parsed, so null is returned before any
        // full decode.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (bounds.outWidth / sample > maxEdge * 2 || bounds.outHeight / sample > maxEdge * 2) sample *= 2
        val bmp = ctx.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return null
        // Reads rotation from a separate stream. Any exception or missing stream counts as 0
        // degrees, which leaves the bitmap unrotated.
        val rot = runCatching {
            ctx.contentResolver.openInputStream(uri)?.use { ExifInterface(it).rotationDegrees } ?: 0
        }.getOrDefault(0)
        return if (rot == 0) bmp else Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height,
            Matrix().apply { postRotate(rot.toFloat()) }, true)
    }

    /** Sticker: center-crop square, 512px, rounded-corner alpha mask, WebP. */
    fun prepareSticker(context: Context, uri: Uri): Prepared? {
        // Works from an already shrunk WebP (or GIF) at a 1024 cap, so the crop below handles at
        // most about 1024 pixels per edge.
        val p = prepareImage(context, uri, 1024, 90) ?: return null
        val src = BitmapFactory.decodeByteArray(p.bytes, 0, p.bytes.size) ?: return null
        val edge = minOf(src.width, src.height)
        // Crops a centred square. For example, 1024x768 gives an edge of 768 and an x offset of
        // 128.
        val sq = Bitmap.createBitmap(src, (src.width - edge) / 2, (src.height - edge) / 2, edge, edge)
        val sized = Bitmap.createScaledBitmap(sq, STICKER_EDGE, STICKER_EDGE, true)
        val out = Bitmap.createBitmap(STICKER_EDGE, STICKER_EDGE, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // The corner radius is 18% of the side, about 92 px at 512.
        val r = STICKER_EDGE * 0.18f
        c.drawRoundRect(0f, 0f, STICKER_EDGE.toFloat(), STICKER_EDGE.toFloat(), r, r, paint)
        // SRC_IN keeps image pixels only where the opaque rounded rectangle was drawn, so the
        // corners end up transparent.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        c.drawBitmap(sized, 0f, 0f, paint)
        return Prepared(webp(out, 90), "image/webp", STICKER_EDGE, STICKER_EDGE)
    }

    fun webp(bmp: Bitmap, quality: Int, lossless: Boolean = false): ByteArray =
        ByteArrayOutputStream().use { os ->
            val fmt = if (Build.VERSION.SDK_INT >= 30)
                (if (lossless) Bitmap.CompressFormat.WEBP_LOSSLESS else Bitmap.CompressFormat.WEBP_LOSSY)
            else @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
            // Before SDK 30 there is no lossless enum, so a lossless request is approximated with
            // the legacy format at quality 100.
            bmp.compress(fmt, if (lossless && Build.VERSION.SDK_INT < 30) 100 else quality, os)
            os.toByteArray()
        }

    /**
     * Duration and size fall back to 0 when metadata is missing, and thumb is null when no frame
     * could be taken.
     */
    data class VideoInfo(val durationMs: Long, val width: Int, val height: Int, val thumb: ByteArray?)

    /** Read duration/dims + a small WebP poster frame for a video. */
    fun videoInfo(context: Context, uri: Uri): VideoInfo? = runCatching {
        MediaMetadataRetriever().use { mmr ->
            mmr.setDataSource(context, uri)
            val dur = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            val w = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
            val h = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
            // The time is in microseconds and capped at 1 s. A 400 ms clip samples at 400000, and
            // an unknown duration samples at 0.
            val frame = mmr.getFrameAtTime(minOf(dur, 1000L) * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            val thumb = frame?.let {
                // Fits the longest edge to 480. For example, 1920x1080 gives 0.25, which yields
                // 480x270.
                val s = minOf(1f, 480f / maxOf(it.width, it.height))
                val sc = Bitmap.createScaledBitmap(it, (it.width * s).toInt(), (it.height * s).toInt(), true)
                webp(sc, 70)
            }
            VideoInfo(dur, w, h, thumb)
        }
    }.getOrNull()

    /** A ~480px WebP poster frame, taken at 1s, for a video file. */
    fun videoThumb(path: String): ByteArray? = runCatching {
        MediaMetadataRetriever().use { mmr ->
            mmr.setDataSource(path)
            val frame = mmr.getFrameAtTime(1_000_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: return null
            val s = minOf(1f, 480f / maxOf(frame.width, frame.height))
            val sc = Bitmap.createScaledBitmap(frame, (frame.width * s).toInt(), (frame.height * s).toInt(), true)
            webp(sc, 70)
        }
    }.getOrNull()

    /**
     * Raw bytes with no processing. Null when the resolver returns no stream.
     */
    fun readAll(context: Context, uri: Uri): ByteArray? =
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
}
