package app.syretec.pip.engine

import app.syretec.pip.crypto.KeyManager
import app.syretec.pip.crypto.RoomSignalStore
import app.syretec.pip.crypto.Wire
import app.syretec.pip.data.db.PipDatabase
import app.syretec.pip.media.AttachmentCrypto
import app.syretec.pip.net.Transport
import java.io.File
import java.util.Base64

class Messenger(
    private val me: String,
    private val db: PipDatabase,
    private val store: RoomSignalStore,
    private val transport: Transport,
    private val engine: MessageEngine
) {
    private var mediaDir: File? = null

    /** A contact's profile photo: fetch and decrypt it, store it locally and
     *  record its path (and emoji) on the contact. */
    suspend fun storeIncomingAvatar(from: String, w: Wire) {
        // Without a media directory the whole update is skipped, even clearing the photo.
        val dir = mediaDir ?: return
        val att = w.attachment
        if (att == null) {
            db.contacts().setAvatar(from, null, w.emoji?.ifBlank { null })   // cleared their photo
            return
        }
        // A failed download or decrypt returns before anything is written, so the old photo and
        // the server blob both stay.
        val blob = runCatching { transport.downloadBlob(att.blobId, att.chunks) }.getOrNull() ?: return
        val bytes = AttachmentCrypto.decrypt(att.key, att.sha256, blob) ?: return
        // One file per sender; a new photo overwrites the previous one.
        val f = File(dir, "avatars/$from.webp")
        f.parentFile?.mkdirs()
        f.writeBytes(bytes)
        db.contacts().setAvatar(from, f.absolutePath, w.emoji?.ifBlank { null })
        // the blob is no longer needed on the server once stored locally
        runCatching { transport.deleteBlob(att.blobId) }
    }

    /** Record a contact's identity key. A change after the key was first
     *  learned is flagged and announced in the direct conversation. */
    private suspend fun noteIdentity(uid: String) {
        val id = store.getIdentity(KeyManager.address(uid)) ?: return
        val bytes = id.serialize() ?: return
        val b64 = Base64.getEncoder().encodeToString(bytes)
        val c = db.contacts().get(uid) ?: engine.ensureContact(uid)
        if (c.identityKey == b64) return             // unchanged identity, nothing to do
        // A first-seen key is stored unflagged; only replacing an existing key counts as a change.
        val changed = c.identityKey != null
        db.contacts().setIdentity(uid, b64, changed)
        if (!changed) return
        // The notice needs an existing direct conversation; the flag is set either way.
        val conv = db.conversations().get(directConversationId(me, uid))
        if (conv != null) {
            engine.systemMessage(conv.id, "Your safety number with ${c.name} changed")
        }
    }

    companion object
}
