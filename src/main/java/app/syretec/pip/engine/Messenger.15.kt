package app.syretec.pip.engine

import app.syretec.pip.crypto.KeyManager
import app.syretec.pip.crypto.Sealer
import app.syretec.pip.crypto.Wire
import app.syretec.pip.media.AttachmentCrypto
import app.syretec.pip.net.Envelope
import app.syretec.pip.net.Transport
import java.util.UUID

class Messenger(
    private val me: String,
    private val keys: KeyManager,
    private val sealer: Sealer,
    private val transport: Transport,
    private var myAvatar: () -> Pair<String?, ByteArray?>,
    private var myHandleName: () -> Pair<String, String?>,
) {

    companion object

    private suspend fun ensureSession(uid: String) {
        if (sealer.hasSession(uid)) return
        // A missing bundle throws before any session state changes.
        val got = transport.fetchBundle(uid) ?: error("no keys published for $uid")
        val (pub, otp) = got
        sealer.startSession(uid, keys.bundleFor(uid, pub, otp))
        noteIdentity(uid)
        // Profile sharing is best effort; a failure must not undo the new session.
        runCatching { shareProfileWith(listOf(uid)) }
    }

    private suspend fun shareProfileWith(uids: List<String>) {
        val (handle, name) = myHandleName()
        // Without a handle nothing is sent, not even the avatar.
        if (handle.isBlank()) return
        val (avatar, photo) = myAvatar()
        var avatarAtt: Wire.Attachment? = null
        // The avatar blob is uploaded before recipients are filtered, so it is stored even when
        // nobody receives it. All recipients share one blob id and key.
        if (photo != null) {
            val enc = AttachmentCrypto.encrypt(photo)
            val chunks = AttachmentCrypto.chunk(enc.ciphertext)
            val blobId = keys.randomBlobId()
            transport.uploadBlob(blobId, me, chunks)
            avatarAtt = Wire.Attachment(blobId, enc.keyB64, enc.sha256B64, photo.size,
                "image/webp", chunks.size, null, 256, 256)
        }
        val w = Wire(
            t = "profile", id = UUID.randomUUID().toString(), from = "",
            ts = System.currentTimeMillis(), avatar = avatar, attachment = avatarAtt,
            handle = handle, name = name,
        )
        val plain = w.encode()
        // Only recipients that already have a session get the profile, so this never opens
        // sessions, and the sender's own uid is dropped. The plaintext is encoded once and sealed
        // separately for each recipient.
        val envs = uids.filter { it != me && sealer.hasSession(it) }.map { uid ->
            val s = sealer.seal(uid, plain)
            Envelope(uid, w.id, me, s.type, s.ciphertext, w.ts)
        }
        if (envs.isNotEmpty()) transport.send(envs)
    }

    /**
     * Failures come back as a failed Result instead of being thrown.
     */
    suspend fun broadcastProfile(): Result<Unit> = locked {
        runCatching {
            val uids = db.contacts().allUids()
            shareProfileWith(uids)
        }
    }

}
