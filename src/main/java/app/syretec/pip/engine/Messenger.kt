package app.syretec.pip.engine

import android.util.Log
import app.syretec.pip.crypto.KeyManager
import app.syretec.pip.crypto.RoomSignalStore
import app.syretec.pip.crypto.Sealed
import app.syretec.pip.crypto.Sealer
import app.syretec.pip.crypto.Wire
import app.syretec.pip.data.db.ContactEntity
import app.syretec.pip.data.db.ConvType
import app.syretec.pip.data.db.ConversationEntity
import app.syretec.pip.data.db.KvRow
import app.syretec.pip.data.db.MemberEntity
import app.syretec.pip.data.db.MessageEntity
import app.syretec.pip.data.db.MsgKind
import app.syretec.pip.data.db.MsgStatus
import app.syretec.pip.data.db.PendingEnvelopeRow
import app.syretec.pip.data.db.PipDatabase
import app.syretec.pip.data.db.ReactionEntity
import app.syretec.pip.media.AttachmentCrypto
import app.syretec.pip.net.Envelope
import app.syretec.pip.net.RemoteUser
import app.syretec.pip.net.Transport
import java.io.File
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.signal.libsignal.protocol.DuplicateMessageException
import org.signal.libsignal.protocol.message.CiphertextMessage

class Messenger(
    val me: String,
    val db: PipDatabase,
    private val store: RoomSignalStore,
    private val keys: KeyManager,
    private val sealer: Sealer,
    private val transport: Transport,
    /** Whether the given conversation is open on screen. */
    private val isOpen: (String) -> Boolean = { false },
) {
    // Taken only through locked(). The kotlinx Mutex is not reentrant, so a locked block that
    // calls locked() again, directly or through a callee, suspends forever.
    private val mutex = Mutex()

    /** The message engine; incoming sender-key distributions are handed to the sealer. */
    val engine: MessageEngine = MessageEngine(me, db, transport, isOpen) { from, dist -> sealer.processSenderKey(from, dist) }

    /** Directory for our own plaintext copies of sent media; null disables saving them. */
    var mediaDir: File? = null

    init {
        // Profile messages carry the sender's avatar: store it.
        engine.onProfile = { from, w -> storeIncomingAvatar(from, w) }
    }

    /**
     * Builds the preview for a shared link. The default is a placeholder;
     * the app replaces it once the media store exists.
     */
    var linkPreview: suspend (text: String) -> Wire? = ::linkPreviewHandler

    /** Our own avatar and handle / display name. */
    var myAvatar: () -> Pair<String?, ByteArray?> = { null to null }
    var myHandleName: () -> Pair<String, String> = { "" to "" }

    /**
     * Called with newly received messages.
     */
    var onIncoming: suspend (List<Incoming>) -> Unit = ::onIncomingHandler

    var sendReadReceipts: () -> Boolean = { true }
    var sendTypingIndicators: () -> Boolean = { true }
    var onKeysChanged: () -> Unit = {}

    // Last time (ms) we asked a peer to resend, and last time we served a peer's ask.
    private val retryAsked = HashMap<String, Long>()
    private val retryServed = HashMap<String, Long>()
    /** peer → (convId, msgId) of messages that arrived again from the same sender. */
    private val dupes = HashMap<String, MutableList<Pair<String, String>>>()

    /** Runs [block] on the IO dispatcher while holding the messenger's mutex. */
    private suspend fun <T> locked(block: suspend () -> T): T =
        withContext(Dispatchers.IO) { mutex.withLock { block() } }

    /**
     * Publish our keys to the relay when the local identity differs from the one last published,
     * audit the one-time keys once per identity, then top up keys.
     */
    suspend fun registerKeys() = locked {
        val bundle = keys.ensureLocalKeys()
        // value = the identity the keys were published for
        val marker = db.signal().kv("publishedIdentity")
        // Keys are published once per identity. The marker is written only after publishKeys
        // returns, so a publish that throws is retried on the next call.
        if (marker != bundle.identityKey) {
            transport.publishKeys(me, bundle)
            db.signal().putKv(KvRow("publishedIdentity", bundle.identityKey))
        }
        // One-time key audit, recorded once it succeeds for this identity.
        val auditMark = db.signal().kv("otpAudit")
        if (auditMark != bundle.identityKey) {
            // A failed audit is logged but not recorded, so it runs again on the next call; it
            // does not stop the top-up below.
            runCatching { auditOneTimeKeys() }
                .onSuccess { db.signal().putKv(KvRow("otpAudit", bundle.identityKey)) }
                .onFailure { Log.w("Pip", "one-time key audit", it) }
        }
        // This runs with the mutex still held.
        replenishLocked()
    }

    /** Is this one-time key ours or a leftover from an earlier install? */
    private suspend fun auditOneTimeKeys() {
        val enc = Base64.getEncoder()
        val mine = transport.listOneTimeKeys(me)
        // A key counts as foreign when the local store cannot load its id (the load throws, giving
        // null) or holds a different public key, since null or a mismatched encoding never equals
        // k.key.
        val foreign = mine.filter { k ->
            val ours = runCatching { store.loadPreKey(k.id).keyPair.publicKey.serialize() }
                .getOrNull()?.let { enc.encodeToString(it) } == k.key
            !ours
        }
        if (foreign.isEmpty()) return
        Log.w("Pip", "removing ${foreign.size} one-time keys from an earlier install")
        transport.deleteOneTimeKeys(me, foreign.map { it.id })
    }

    /** Publish fresh one-time keys when the server's pool runs low. */
    private suspend fun replenishLocked() {
        // If the count cannot be fetched, nothing is published and the call just returns; it does
        // not guess at the pool size.
        val remaining = runCatching { transport.countOneTimeKeys(me) }.getOrElse { return }
        if (remaining >= KeyManager.OTP_LOW_WATER) return
        // New ids build on the highest stored pre-key id, or 0 when none exist.
        val start = db.signal().maxPreKeyId() ?: 0
        val batch = keys.generateOneTimeKeys(start)
        transport.publishOneTimeKeys(me, batch)
    }

    /** Start (or reopen) a direct conversation. Idempotent. */
    suspend fun openDirect(user: RemoteUser): ConversationEntity = locked {
        // The id comes only from the two uids, so reopening the same peer finds the same row.
        val convId = directConversationId(me, user.uid)
        db.contacts().upsert(
            db.contacts().get(user.uid)
                ?.copy(handle = user.handle, name = user.displayName)
                ?: ContactEntity(uid = user.uid, handle = user.handle, name = user.displayName)
        )
        // The contact is refreshed even when the conversation already exists; its member rows are
        // left as they were.
        db.conversations().get(convId)?.let { return@locked it }
        val created = System.currentTimeMillis()
        val conv = ConversationEntity(id = convId, type = ConvType.DIRECT, title = user.displayName,
            createdAt = created, peerUid = user.uid)
        db.conversations().upsert(conv)
        db.members().upsertAll(listOf(
            MemberEntity(convId, me, joinedAt = created),
            MemberEntity(convId, user.uid, joinedAt = created)))
        conv
    }

    /** Create a group with the given members and the current user. */
    suspend fun createGroup(
        title: String,
        members: List<RemoteUser>,
        myHandle: String,
        myName: String
    ): ConversationEntity = locked {
        // A random id means each call makes a new group, unlike openDirect.
        val convId = UUID.randomUUID().toString()
        db.contacts().upsert(ContactEntity(uid = me, handle = myHandle, name = myName))
        for (member in members) {
            db.contacts().upsert(
                db.contacts().get(member.uid)
                    ?.copy(handle = member.handle, name = member.displayName)
                    ?: ContactEntity(uid = member.uid, handle = member.handle, name = member.displayName)
            )
        }
        // The conversation and all member rows share this one timestamp.
        val created = System.currentTimeMillis()
        val conv = ConversationEntity(id = convId, type = ConvType.GROUP, title = title, createdAt = created)
        db.conversations().upsert(conv)
        db.members().upsertAll(
            listOf(MemberEntity(convId, me, joinedAt = created)) +
                members.map { MemberEntity(convId, it.uid, joinedAt = created) })
        conv
    }

    /** Encrypt → save plaintext copy → store local msg (SENDING) → upload → deliver → SENT once out. */
    suspend fun sendAttachment(convId: String, out: Outgoing): MessageEntity? = locked {
        val conv = db.conversations().get(convId) ?: return@locked null
        // Nothing is stored for conversations we left or were removed from.
        if (conv.myRole == "removed" || conv.myRole == "left") return@locked null
        // 12_582_912 bytes is 12 × 1024 × 1024 (12 MiB), checked on plaintext; exceeding it throws
        // before anything is written.
        require(out.bytes.size <= 12_582_912) { "too large" }
        val now = System.currentTimeMillis()
        val mid = UUID.randomUUID().toString()
        val enc = AttachmentCrypto.encrypt(out.bytes)
        val cipherChunks = AttachmentCrypto.chunk(enc.ciphertext)
        val blobId = keys.randomBlobId()
        val att = Wire.Attachment(
            blobId, enc.keyB64, enc.sha256B64, out.bytes.size.toLong(), out.mime, cipherChunks.size,
            out.name, out.width, out.height, out.durationMs, out.waveform,
        )
        // Our own plaintext copy.
        val localFile = mediaDir?.let { dir ->
            dir.mkdirs(); File(dir, "$mid.${extFor(out.mime)}").also { it.writeBytes(out.bytes) }
        }
        // For example, disappearSeconds = 30 gives expiresIn = 30 and expiresAt = now + 30000 ms.
        var m = MessageEntity(
            id = mid, convId = convId, senderUid = me, mine = true, kind = out.kind,
            body = out.caption, sentAt = now, status = MsgStatus.SENDING,
            expiresIn = conv.disappearSeconds,
            expiresAt = if (conv.disappearSeconds > 0) now + conv.disappearSeconds * 1000L else null,
            attachmentJson = Wire.json.encodeToString(Wire.Attachment.serializer(), att),
            localPath = localFile?.absolutePath, viewOnce = out.viewOnce,
        )
        db.messages().insert(m); db.conversations().bumpLast(convId, now, previewOf(m), me, 0)
        // Upload or delivery failure is logged, not thrown; the stored row then stays SENDING
        // instead of becoming SENT.
        runCatching {
            // Delivery runs only after this upload succeeds, so the message is never sent without
            // its blob.
            transport.uploadBlob(blobId, me, cipherChunks)
            val wire = Wire(
                type = "msg", id = mid, convId = convId, ts = now,
                text = out.caption.takeIf { it.isNotBlank() }, kind = out.kind.name, attachment = att,
                expiresIn = conv.disappearSeconds.takeIf { it > 0 },
                viewOnce = if (out.viewOnce) true else null,
            )
            deliver(conv, wire)
        }
            .onFailure { Log.w("Pip", "attachment send failed", it) }
            .also { db.messages().setStatus(mid, if (it.isSuccess) MsgStatus.SENT else MsgStatus.SENDING) }
        // Re-read so the caller sees the status set above.
        return@locked db.messages().get(mid)
    }

    // ---- attachments -----------------------------------------------------------

    /**
     * Recipient downloads the encrypted blob and decrypts to a local file.
     * Returns the local file path, or null on failure.
     */
    suspend fun downloadAttachment(msgId: String): String? = withContext(Dispatchers.IO) {
        val msg = db.messages().get(msgId) ?: return@withContext null
        // A cached path is reused only while its file still exists; otherwise the blob is fetched
        // again.
        msg.localPath?.let { if (File(it).exists()) return@withContext it }
        val att = msg.attachmentJson
            ?.let { Wire.json.decodeFromString(Wire.Attachment.serializer(), it) } ?: return@withContext null
        val dir = mediaDir ?: return@withContext null
        // A thrown transport error and a null result both end as null.
        val enc = runCatching { transport.downloadBlob(att.blobId, att.chunks) }
            .getOrElse { return@withContext null } ?: return@withContext null
        val plain = AttachmentCrypto.decrypt(att.key, att.sha256, enc) ?: return@withContext null
        dir.mkdirs()
        // Named by message id, so a repeat download overwrites the same file.
        val out = File(dir, "${msgId}.${extFor(att.mime)}")
        out.writeBytes(plain)
        // The path is recorded before the server copy is deleted, so a failed delete is swallowed
        // and the local copy still counts as downloaded.
        db.messages().setLocalPath(msgId, out.absolutePath)
        // In-chat (direct) attachments are deleted from the server on fetch.
        val isDirect = db.conversations().get(msg.convId)?.type == ConvType.DIRECT
        if (isDirect) runCatching { transport.deleteBlob(att.blobId) }
        out.absolutePath
    }

    /** View-once: consume after the one viewing. Deletes local cache + flags the row. */
    suspend fun consumeViewOnce(msgId: String) {
        withContext(Dispatchers.IO) {
            val m = db.messages().get(msgId) ?: return@withContext
            m.localPath?.let { File(it).delete() }
            db.messages().update(m.copy(localPath = null, viewed = true))
        }
    }

    /** Defensive blob sweep of blobs older than seven days; failures are returned, not thrown. */
    suspend fun purgeOldBlobs(): Result<Unit> = runCatching {
        transport.purgeMyBlobs(me, WEEK_MS)
    }

    /**
     * Unknown MIME types fall back to "bin".
     */
    private fun extFor(mime: String): String = when (mime) {
        "image/jpeg" -> "jpg"; "image/png" -> "png"; "image/webp" -> "webp"; "image/gif" -> "gif"
        "audio/ogg" -> "ogg"; "audio/m4a", "audio/mp4", "audio/aac" -> "m4a"; "video/mp4" -> "mp4"
        else -> "bin"
    }

    // ---------- Add members (groups only) ----------

    /**
     * Add [users] to a group. Users already in the group are skipped. Existing
     * members are told about the new ones with an "add" message; new members
     * receive a "create" welcome carrying the full member list.
     */
    suspend fun addMembers(convId: String, users: List<RemoteUser>, myHandle: String, myName: String) {
        locked {
            val conv = db.conversations().get(convId) ?: return@locked
            if (conv.type != ConvType.GROUP) return@locked
            val now = System.currentTimeMillis()
            val existing = db.members().members(convId).map { it.uid }.toSet()
            val fresh = users.filter { !existing.contains(it.uid) }
            // If every user is already a member, nothing is written or sent and no system message
            // appears.
            if (fresh.isEmpty()) return@locked
            for (user in fresh) {
                // An existing contact keeps its other fields; only the handle and name are
                // refreshed.
                db.contacts().upsert(
                    db.contacts().get(user.uid)?.copy(handle = user.handle, name = user.displayName)
                        ?: ContactEntity(user.uid, user.handle, user.displayName)
                )
            }
            db.members().upsertAll(fresh.map { MemberEntity(convId, it.uid, joinedAt = now, needsSenderKey = true) })
            val added = fresh.map { Wire.Member(it.uid, it.handle, it.displayName) }
            val list = db.members().contacts(convId).map { Wire.Member(it.uid, it.handle, it.name) }
            val allMembers = if (list.none { it.uid == me }) list + Wire.Member(me, myHandle, myName) else list
            // The welcome goes pairwise only to the new members, carrying the full list, title and
            // distributionId.
            deliverPairwise(
                fresh.map { it.uid },
                Wire(
                    type = "group", id = UUID.randomUUID().toString(), convId = convId, ts = now,
                    action = "create", title = conv.title, members = allMembers, distributionId = conv.distributionId
                )
            )
            // Members who were already in the group, other than me
            val old = db.members().members(convId).filter {
                // The fresh users were upserted above, so they must be filtered out here along
                // with me. Otherwise new members would also get the "add" notice.
                it.uid != me && !fresh.map { user -> user.uid }.toSet().contains(it.uid)
            }
            // If the group has no other members, no "add" message is sent.
            if (old.isNotEmpty()) {
                deliverGroup(
                    conv,
                    Wire(
                        type = "group", id = UUID.randomUUID().toString(), convId = convId, ts = now,
                        text = null, action = "add", members = added
                    ),
                    old.map { it.uid }.toSet()
                )
            }
            engine.systemMessage(convId, "You added " + fresh.joinToString { it.displayName }, now)
        }
    }

    // ---------- Attachments ----------

    /** Guard for attachment ids from the wire: the id is used as a local filename
     * and for relay requests, so it must be a plain token, never a path. */
    private fun okAttId(id: String): Boolean = id.matches(Regex("^[0-9a-zA-Z-]{8,64}$"))

    /** MIME of an attachment for preview routing. */
    fun attMime(att: Wire.Attachment?): String = att?.mime ?: ""

    /**
     * Group remove: distribute the removed uid on the group's CURRENT (old) distribution via deliverGroup's sender-keys fan-out, THEN drop them locally and rotate our key.
     */
    suspend fun removeMember(convId: String, uid: String) = locked {
        // A missing conversation makes this a silent no-op.
        val conv = db.conversations().get(convId) ?: return@locked
        val now = System.currentTimeMillis()
        // Falls back to the raw uid when no contact is stored; the same name goes into the notice
        // and the system message.
        val name = db.contacts().get(uid)?.name ?: uid
        // One id is sent as distributionId and used for our own rotation, so remaining members learn the
        // distribution we switch to. A delivery failure throws before the local removal, leaving
        // membership and key unchanged.
        val newDist = UUID.randomUUID().toString()
        // Broadcast the eviction on the OLD distribution so the removed member gets it while they are still a listed recipient.
        deliverGroup(
            conv,
            Wire(
                type = "group", id = UUID.randomUUID().toString(), convId = convId, ts = now,
                action = "remove", members = listOf(Wire.Member(uid, "", name)), distributionId = newDist,
            ),
        )
        // Now evict locally and rotate so post-removal sends exclude them.
        db.members().remove(convId, uid)
        engine.rotate(convId, newDist)
        engine.systemMessage(convId, "You removed $name", now)
    }

    suspend fun leaveGroup(convId: String) = locked {
        val conv = db.conversations().get(convId) ?: return@locked
        val now = System.currentTimeMillis()
        runCatching {
            // Best-effort notice to the peers still listening; we leave locally either way.
            deliverGroup(
                conv,
                Wire(
                    type = "group", id = UUID.randomUUID().toString(), convId = convId, ts = now,
                    action = "leave", distributionId = UUID.randomUUID().toString(),
                ),
            )
        }
        db.members().remove(convId, me)
        // Mark the group left; it is kept for history.
        db.conversations().update(conv.copy(myRole = "left"))
        engine.systemMessage(convId, "You left", now)
    }

    /** Renames the group locally, then tells the other members; a failed delivery is ignored. */
    suspend fun renameGroup(convId: String, title: String) = locked {
        val conv = db.conversations().get(convId) ?: return@locked
        val now = System.currentTimeMillis()
        db.conversations().setTitle(convId, title)
        engine.systemMessage(convId, "You renamed the group to $title", now)
        // A failure here still leaves the new title saved on this device.
        runCatching {
            deliverGroup(
                conv,
                Wire(type = "group", id = UUID.randomUUID().toString(), convId = convId, ts = now, action = "rename", title = title),
            )
        }
    }

    // Stores the message as SENDING, bumps the conversation, then delivers it.
    // Returns the stored message, or null if the conversation is gone or we left it.
    suspend fun sendText(convId: String, text: String, quote: MessageEntity? = null): MessageEntity? = locked<MessageEntity?> {
        val conv = db.conversations().get(convId) ?: return@locked null
        if (conv.myRole == "removed" || conv.myRole == "left") return@locked null
        val now = System.currentTimeMillis()
        val pv = linkPreview(text)
        val quoteSender = when {
            quote == null -> null
            quote.mine -> "You"
            else -> db.contacts().get(quote.senderUid)?.name
        }
        // expiresAt is in milliseconds: with disappearSeconds 30 it is now + 30000; a value of 0
        // or less means it never expires.
        val m = MessageEntity(
            id = UUID.randomUUID().toString(),
            convId = convId,
            senderUid = me,
            mine = true,
            body = text,
            sentAt = now,
            status = MsgStatus.SENDING,
            quoteId = quote?.id,
            quoteSender = quoteSender,
            quoteText = quote?.let { previewOf(it) },
            expiresIn = conv.disappearSeconds,
            expiresAt = if (conv.disappearSeconds > 0) conv.disappearSeconds * 1000L + now else null,
            previewUrl = pv?.previewUrl,
            previewTitle = pv?.previewTitle,
            previewDesc = pv?.previewDesc
        )
        // The row is written before delivery, so the message exists locally even when delivery
        // throws.
        db.messages().insert(m)
        db.conversations().bumpLast(convId, now, text, me, 0)
        // Sending into an archived conversation brings it back.
        if (conv.archived) db.conversations().setArchived(convId, false)
        // The quote fields come from m, so the sent and stored copies match. expiresIn goes
        // out as null unless positive.
        val w = Wire(
            type = "msg",
            id = m.id,
            convId = convId,
            ts = now,
            text = text,
            kind = "TEXT",
            quoteId = m.quoteId,
            quoteSender = m.quoteSender,
            quoteText = m.quoteText,
            expiresIn = conv.disappearSeconds.takeIf { it > 0 },
            previewUrl = pv?.previewUrl,
            previewTitle = pv?.previewTitle,
            previewDesc = pv?.previewDesc
        )
        // runCatching keeps a delivery exception from escaping, so the stored message is still
        // returned and stays SENDING.
        val result = runCatching { deliver(conv, w) }
        result.exceptionOrNull()?.let { Log.w("Pip", "send failed", it) }
        val ok = result.isSuccess
        // A failed delivery stays SENDING.
        db.messages().setStatus(m.id, if (ok) MsgStatus.SENT else MsgStatus.SENDING)
        // The row is read again so the returned status matches what was just written.
        db.messages().get(m.id)
    }

    /** Tries again to deliver every pending message; those that go through are marked sent. */
    suspend fun retryPending() = locked {
        for (m in db.messages().pending()) {
            // A message whose conversation is gone is skipped and stays pending.
            val conv = db.conversations().get(m.convId) ?: continue
            // A throw from deliver counts as not delivered, so the message stays pending for the
            // next pass and the loop goes on to the rest.
            val delivered = runCatching { deliver(conv, m.wireOf()); true }.getOrDefault(false)
            if (delivered) db.messages().setStatus(m.id, MsgStatus.SENT)
        }
    }

    private fun MessageEntity.wireOf() = Wire(
        type = "msg", id = id, convId = convId, ts = sentAt,
        text = body, kind = kind.name,
        quoteId = quoteId, quoteSender = quoteSender, quoteText = quoteText,
        expiresIn = expiresIn.takeIf { it > 0 },
        attachment = attachmentJson?.let { Wire.json.decodeFromString(Wire.Attachment.serializer(), it) },
        viewOnce = viewOnce.takeIf { it },
        previewUrl = previewUrl, previewTitle = previewTitle, previewDesc = previewDesc,
    )

    /** A message arrived that we couldn't read — ask the sender for it again.
     *  Throttled per peer. */
    private suspend fun askRetry(from: String, envId: String) {
        val now = System.currentTimeMillis()
        // A peer with no entry reads as 0, so the first ask always goes through.
        if (now - (retryAsked[from] ?: 0L) < 30_000) return   // one ask per peer per 30s
        // Stamped before sending, so a failed send still uses up the 30s window.
        retryAsked[from] = now
        Log.w("Pip", "asking $from to resend (couldn't read $envId)")
        runCatching {
            // `retry` — carries the id of the envelope we couldn't read.
            transport.send(listOf(Envelope(from, "retry_${UUID.randomUUID()}", me, RETRY_TYPE,
                envId.encodeToByteArray(), now)))
            transport.push(from)
        }
    }

    /** Someone can't read a message we sent. Throttled per peer. */
    private suspend fun serveRetry(peer: String) {
        val now = System.currentTimeMillis()
        if (now - (retryServed[peer] ?: 0L) < 20_000) return
        // The resend cutoff below is now minus 604,800,000 ms, seven days.
        retryServed[peer] = now

        sealer.resetSession(peer)
        // Re-announce our group sender keys too.
        db.members().needSenderKeyAgain(peer)
        // Re-send what they haven't received from the last week.
        resendUndelivered(peer, now - WEEK_MS)
    }

    /** Re-deliver undelivered messages since [since] to [peer]. Covers DMs
     *  and the groups they appear in. A failed resend is logged and skipped. */
    private suspend fun resendUndelivered(peer: String, since: Long) {
        // Direct messages to this peer.
        db.conversations().get(directConversationId(me, peer))?.let { conv ->
            db.messages().undelivered(conv.id, since).forEach { m ->
                runCatching { deliverPairwise(listOf(peer), m.wireOf()) }
                    .onFailure { Log.w("Pip", "resend ${m.id}", it) }
            }
        }
        // Group messages in conversations this peer belongs to.
        for (convId in db.members().convsOf(peer)) {
            val conv = db.conversations().get(convId) ?: continue
            // Direct conversations were handled above, so non-group ones are skipped here. Groups
            // this user has left or been removed from also get nothing.
            if (conv.type != ConvType.GROUP || conv.myRole == "left" || conv.myRole == "removed") continue
            // Each resend targets only this peer, not every group member.
            db.messages().undelivered(convId, since).forEach { m ->
                runCatching { deliverGroup(conv, m.wireOf(), setOf(peer)) }
                    .onFailure { Log.w("Pip", "resend ${m.id}", it) }
            }
        }
    }

    /**
     * Run [healStuck] once: the time of the run is stored under the "healed" key,
     * and later calls return early while that key is set.
     */
    suspend fun healOnce() {
        if (locked { db.signal().kv("healed") } != null) return
        healStuck()
        // Written only after healStuck returns, so a run that throws leaves the key unset and the
        // next call runs it again.
        locked { db.signal().putKv(KvRow("healed", System.currentTimeMillis().toString())) }
    }

    // Re-serves retries to every peer of a conversation that has undelivered messages from the last week.
    suspend fun healStuck() {
        locked {
            val since = System.currentTimeMillis() - WEEK_MS
            // The set keeps each peer once when they share several conversations, in first-seen
            // order.
            val peers = linkedSetOf<String>()
            for (cid in db.messages().convsWithUndelivered(since)) {
                val c = db.conversations().get(cid) ?: continue
                if (c.type != ConvType.DIRECT) {
                    for (m in db.members().members(cid)) if (m.uid != me) peers.add(m.uid)
                } else {
                    val peer = c.peerUid
                    if (peer != null) peers.add(peer)
                }
            }
            for (p in peers) {
                retryServed.remove(p)
                serveRetry(p)
            }
        }
    }

    // ---------- reactions & edits ----------

    suspend fun react(msgId: String, emoji: String?) = locked {
        val m = db.messages().get(msgId) ?: return@locked
        val c = db.conversations().get(m.convId) ?: return@locked
        // A null or empty emoji removes my reaction, and an empty string is sent.
        if (emoji.isNullOrEmpty()) db.messages().unreact(msgId, me)
        else db.messages().react(ReactionEntity(msgId, me, emoji, System.currentTimeMillis()))
        // A failed delivery is swallowed and the local change stays.
        runCatching { deliver(c, Wire(type = "reaction", id = msgId, convId = c.id, ts = System.currentTimeMillis(), emoji = emoji ?: "")) }
    }

    suspend fun edit(msgId: String, text: String) = locked {
        val m = db.messages().get(msgId) ?: return@locked
        // Only my own messages within 15 minutes (900,000 ms) of sentAt can be edited.
        if (!m.mine || System.currentTimeMillis() - m.sentAt > EDIT_WINDOW_MS) return@locked
        val c = db.conversations().get(m.convId) ?: return@locked
        db.messages().edit(msgId, me, text)
        // Passes the existing lastAt, so the preview text changes without moving the
        // conversation's timestamp.
        if (c.lastSenderUid == me) db.conversations().bumpLast(c.id, c.lastAt, text, me, 0)
        runCatching { deliver(c, Wire(type = "edit", convId = c.id, id = msgId, text = text, ts = System.currentTimeMillis())) }
    }

    suspend fun unsend(msgId: String) = locked {
        val m = db.messages().get(msgId) ?: return@locked
        // Only my own messages can be unsent; anything else is silently ignored.
        if (!m.mine) return@locked
        val conv = db.conversations().get(m.convId) ?: return@locked
        db.messages().unsend(msgId, me)
        db.conversations().update(
            conv.copy(
                lastPreview = "Message deleted"
            )
        )
        // Local unsend is already stored, so a failed delivery is swallowed and never rolls it
        // back.
        runCatching {
            deliver(
                conv, Wire(
                    type = "unsend", id = msgId, convId = conv.id,
                    ts = System.currentTimeMillis()
                )
            )
        }
    }

    /** Deletes a message for me only (no protocol message to the other side). */
    suspend fun deleteLocally(msgId: String) {
        locked {
            db.messages().delete(msgId)
        }
    }

    // ---------- disappearing messages ----------

    suspend fun setTimer(convId: String, seconds: Int) = locked {
        val conv = db.conversations().get(convId) ?: return@locked
        // Any value of zero or less is treated as off by the message below.
        db.conversations().setTimer(convId, seconds)
        engine.systemMessage(
            convId,
            if (seconds > 0) "You set disappearing messages to ${MessageEngine.timerLabel(seconds)}"
            else "You turned off disappearing messages"
        )
        // tell the other side so both stay in sync
        runCatching {
            // Each timer change gets a fresh random id, while unsend reuses the message id.
            deliver(conv, Wire(type = "timer", id = UUID.randomUUID().toString(), convId = convId, ts = System.currentTimeMillis(), seconds = seconds))
        }
    }

    // ---- receipts ---------------------------------------------------------
    // "read" marks incoming messages read (conversations.unread=0), starts
    // disappearing timers, and sends read receipts to their senders.
    suspend fun markRead(convId: String): Unit = locked {
        db.conversations().get(convId) ?: return@locked
        // The unread incoming ids are taken before clearUnread and markAllRead,
        // so the read receipts can still go to the right senders afterwards.
        val ids = db.messages().unreadIncomingIds(convId)
        // The unread count is cleared even when no unread incoming ids are found.
        db.conversations().clearUnread(convId)
        if (ids.isEmpty()) return@locked
        val nowMs = System.currentTimeMillis()
        // The disappearing timer starts once the message is read; messages
        // that already have a timer (expiresAt set) keep it.
        for (id in ids) {
            val m = db.messages().get(id) ?: continue
            if (m.expiresIn <= 0 || m.expiresAt != null) continue
            // expiresIn is in seconds. For example, 30 read at nowMs 1,000,000 gives expiresAt
            // 1,030,000.
            db.messages().setExpiry(id, nowMs + m.expiresIn * 1000L)
        }
        db.messages().markAllRead(convId)

        // The setting is checked only after local read state and timers are updated, so turning
        // receipts off never stops local marking.
        if (!sendReadReceipts()) return@locked
        // Rows sent by "system" get no receipt.
        val senders = ids.mapNotNull { db.messages().get(it) }
            .filter { it.senderUid != "system" }
            .groupBy { it.senderUid }

        // Per-target isolation: one target's failure must not swallow the rest.
        for ((senderUid, msgs) in senders) {
            try {
                // Each sender gets one receipt listing all of its messages' ids, stamped with the
                // same nowMs.
                deliverPairwise(
                    listOf(senderUid),
                    Wire(
                        type = "receipt",
                        id = UUID.randomUUID().toString(),
                        convId = convId,
                        ts = nowMs,
                        ids = msgs.map { it.id },
                        receipt = "read",
                    ),
                )
            } catch (e: Throwable) {
                // ignored; continue with the next sender
            }
        }
    }

    suspend fun setTyping(convId: String, typing: Boolean) {
        // Respect the outgoing-typing pref, but always let typing=false through.
        if (!sendTypingIndicators() && typing) return
        // Typing updates are best effort; transport errors never reach the caller.
        try { transport.setTyping(convId, me, typing) } catch (_: Throwable) {}
    }

    /** Send our profile (handle + display name) to the conversation. */
    suspend fun sendProfile(convId: String, handle: String, name: String) = locked {
        // An unknown conversation sends nothing.
        val conv = db.conversations().get(convId) ?: return@locked
        // Any failure here, including a missing peerUid on a direct chat, is dropped.
        runCatching {
            val w = Wire(id = UUID.randomUUID().toString(), convId = convId, type = "profile",
                ts = System.currentTimeMillis(), handle = handle, name = name)
            deliver(conv, w)
        }
    }

    // ── Delivery ───────────────────────────────────────────────────────────────

    private suspend fun deliver(conv: ConversationEntity, w: Wire) {
        when (conv.type) {
            ConvType.DIRECT -> deliverPairwise(listOf(conv.peerUid!!), w)
            ConvType.GROUP -> deliverGroup(conv, w)
        }
    }

    /** Seal [w] individually for each peer (skipping ourselves) and send. */
    internal suspend fun deliverPairwise(uids: List<String>, w: Wire) {
        // Encoded once; the same plaintext is sealed separately for each recipient.
        val plain = w.encode()
        val envelopes = uids.filter { it != me }.map { uid ->
            ensureSession(uid)
            val sealed = sealer.seal(uid, plain)
            // An edit, reaction or unsend carries the id of the message it targets, so the type
            // keeps its inbox document apart from the message's own.
            Envelope(to = uid, id = "${w.type}_${w.id}", from = me, type = sealed.type,
                ciphertext = sealed.ciphertext, ts = w.ts)
        }
        // With no recipients left (only ourselves or an empty list), nothing is sent and no push
        // goes out.
        if (envelopes.isEmpty()) return
        transport.send(envelopes)
        envelopes.forEach { transport.push(it.to) } // wake each recipient after sending
    }

    private suspend fun deliverGroup(conv: ConversationEntity, w: Wire, only: Set<String>? = null) {
        // Throws on a missing or malformed distribution id.
        val distId = UUID.fromString(conv.distributionId ?: error("group without distribution id"))
        // Self is always excluded. A null only means all other members; an empty set means nobody,
        // so nothing is sent.
        val recipients = db.members().members(conv.id).filter { it.uid != me && (only == null || only.contains(it.uid)) }
        if (recipients.isEmpty()) return

        val envs = mutableListOf<Envelope>()

        // Sender-key distribution, pairwise-sealed, to members who need it.
        val skdmB64 = Base64.getEncoder().encodeToString(sealer.createSenderKey(me, distId))
        // The key id follows the message id, e.g. message "m1" gives "sk_m1".
        val skdmId = "sk_${w.id}"
        // Stamped one below the message and listed before it, so each key envelope comes ahead of
        // the group message.
        val skdmWire = Wire(type = "skdm", id = skdmId, convId = conv.id, ts = w.ts - 1, distributionId = conv.distributionId, skdm = skdmB64).encode()
        for (m in recipients.filter { it.needsSenderKey }) {
            ensureSession(m.uid)
            val c = sealer.seal(m.uid, skdmWire)
            envs.add(Envelope(m.uid, skdmId, me, c.type, c.ciphertext, ts = w.ts - 1))
        }

        // The message itself: encrypted once, fanned to all recipients.
        val group = sealer.sealGroup(me, distId, w.encode())
        for (m in recipients) envs.add(Envelope(m.uid, "${w.type}_${w.id}", me, group.type, group.ciphertext, ts = w.ts))

        transport.send(envs)
        // Mark the keys sent only after the envelopes have been sent.
        for (m in recipients.filter { it.needsSenderKey }) db.members().senderKeySent(conv.id, m.uid)
        // Push to each recipient.
        for (m in recipients) transport.push(m.uid)
    }

    private suspend fun ensureSession(uid: String) {
        if (sealer.hasSession(uid)) return
        // A missing bundle throws before any session state changes.
        val (pub, otp) = transport.fetchBundle(uid) ?: error("no keys published for $uid")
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
            avatarAtt = Wire.Attachment(blobId, enc.keyB64, enc.sha256B64, photo.size.toLong(),
                "image/webp", chunks.size, null, 256, 256)
        }
        val w = Wire(
            type = "profile", id = UUID.randomUUID().toString(), convId = "",
            ts = System.currentTimeMillis(), emoji = avatar, attachment = avatarAtt,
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

    /**
     * Fetches the inbox while holding the lock, processes every envelope, acknowledges them,
     * sends delivered receipts and notifies [onIncoming]. Afterwards, outside the lock,
     * attachments of the new messages are downloaded when they are small enough.
     */
    suspend fun drain(): List<Incoming> = locked {
        // Duplicates collected during this pass are re-receipted below.
        dupes.clear()
        val envelopes = try {
            transport.fetchInbox(me)
        } catch (t: Throwable) {
            Log.w("Pip", "fetchInbox", t)
            // On a failed fetch nothing is acknowledged, receipted or reported, and no attachment
            // is fetched.
            return@locked emptyList()
        }
        val incoming = mutableListOf<Incoming>()
        val seen = mutableListOf<String>()
        // Set when any envelope has type 3; prekeys are then replenished at the end of the pass.
        var shouldReplenish = false
        for (envelope in envelopes) {
            // The id is recorded before processing, so the envelope is acknowledged whatever
            // processEnvelope makes of it.
            seen += envelope.id
            if (envelope.type == CiphertextMessage.PREKEY_TYPE) shouldReplenish = true
            processEnvelope(envelope, incoming)
        }
        // Acknowledge every fetched envelope.
        if (seen.isNotEmpty()) {
            // A failed delete is ignored and the pass still sends receipts.
            runCatching { transport.deleteFromInbox(me, seen) }
        }
        // Retry envelopes that are still pending.
        retryPendingEnvelopes(incoming)
        // One delivered receipt per sender for the messages just stored.
        val bySender = incoming.groupBy { it.message.senderUid }
        // A sender's messages go out as one receipt under the first message's conversation id,
        // even when they span several conversations; three messages from one sender give one
        // receipt with three ids.
        bySender.forEach { (senderUid, items) ->
            runCatching {
                deliverPairwise(
                    listOf(senderUid),
                    Wire(
                        v = 0,
                        type = "receipt",
                        id = UUID.randomUUID().toString(),
                        convId = items.first().conversation.id,
                        ts = System.currentTimeMillis(),
                        ids = items.map { it.message.id },
                        receipt = "delivered",
                    ),
                )
            }
            // Messages stored READ because their chat was open get a read receipt as well, under
            // markRead's rule; markRead itself only receipts messages not yet READ.
            val read = items.filter { it.message.status == MsgStatus.READ }
            if (read.isNotEmpty() && senderUid != "system" && sendReadReceipts()) runCatching {
                deliverPairwise(
                    listOf(senderUid),
                    Wire(
                        type = "receipt",
                        id = UUID.randomUUID().toString(),
                        convId = read.first().conversation.id,
                        ts = System.currentTimeMillis(),
                        ids = read.map { it.message.id },
                        receipt = "read",
                    ),
                )
            }
        }
        // Duplicates are re-receipted, but never reported through onIncoming.
        dupes.forEach { (senderUid, senderDupes) ->
            runCatching {
                deliverPairwise(
                    listOf(senderUid),
                    Wire(
                        v = 0,
                        type = "receipt",
                        id = UUID.randomUUID().toString(),
                        convId = senderDupes.first().first,
                        ts = System.currentTimeMillis(),
                        ids = senderDupes.map { it.second },
                        receipt = "delivered",
                    ),
                )
            }
        }
        if (shouldReplenish) runCatching { replenishLocked() }
        // Listeners run while the lock is still held.
        if (incoming.isNotEmpty()) onIncoming(incoming)
        incoming
    }.also {
        // Auto-fetch attachments up to 3,000,000 bytes, except videos, outside the lock.
        for (item in it) {
            val json = item.message.attachmentJson ?: continue
            val att = Wire.json.decodeFromString(Wire.Attachment.serializer(), json)
            val isVideo = item.message.kind == MsgKind.VIDEO
            // The limit is inclusive: exactly 3,000,000 bytes still downloads.
            if (att.size <= 3_000_000L && !isVideo) {
                // A failed download is ignored and the loop moves to the next message.
                runCatching { downloadAttachment(item.message.id) }
            }
        }
    }

    /**
     * Decrypts, decodes and applies one envelope. Returns false when the envelope could not be
     * handled yet (a group envelope that failed to open).
     */
    private suspend fun processEnvelope(
        e: Envelope,
        incoming: MutableList<Incoming>,
        fromPending: Boolean = false,
    ): Boolean {
        // A peer asked us to re-send.
        if (e.type == RETRY_TYPE) {
            // A failure while serving the retry is only logged, and the request still counts as
            // handled.
            runCatching { serveRetry(e.from) }.onFailure { Log.w("Pip", "retry for ${e.from}", it) }
            return true
        }
        val sealed = Sealed(e.type, e.ciphertext)
        val plain = try {
            if (Sealer.isGroupType(e.type)) sealer.openGroup(e.from, sealed) else sealer.open(e.from, sealed)
        } catch (_: DuplicateMessageException) {
            // Already decrypted on an earlier pass; nothing more to do.
            return true
        } catch (ex: Exception) {
            if (Sealer.isGroupType(e.type)) {
                // Envelopes replayed from the pending store are not parked or re-requested again,
                // so each failure stores one row and sends one retry request.
                if (!fromPending) {
                    // Park the group envelope for a later pass and ask the sender to retry.
                    db.pending().put(PendingEnvelopeRow(
                        e.id, e.from, e.type, e.ciphertext, e.ts))
                    askRetry(e.from, e.id)
                }
                return false
            }
            Log.w("Pip", "envelope ${e.id} from ${e.from} undecryptable: $ex")
            askRetry(e.from, e.id)
            // Non-group failures count as handled: the envelope is not parked, and only a retry is
            // asked for.
            return true
        }
        // Errors from noteIdentity are ignored so they never block decoding.
        if (e.type == CiphertextMessage.PREKEY_TYPE) runCatching { noteIdentity(e.from) }

        // An undecodable payload is dropped as handled, with no retry request.
        val wire = try { Wire.decode(plain) } catch (_: Throwable) {
            Log.w("Pip", "bad wire from ${e.from}"); return true
        }
        val applied = try { engine.apply(e.from, wire) } catch (t: Throwable) {
            // A thrown apply is treated like a null result and falls through to the duplicate
            // check below.
            Log.w("Pip", "apply failed", t); null
        }
        if (applied != null) {
            incoming += applied
            return true
        }
        // Not applied: a message id we already stored from this very sender is remembered as a duplicate.
        if (wire.type == "msg" &&
            db.messages().get(wire.id)?.senderUid == e.from) {
            dupes.getOrPut(e.from) { mutableListOf() } += wire.convId to wire.id
        }
        return true
    }

    // Drops pending envelopes older than a week, then retries the rest; failures bump the retry count.
    private suspend fun retryPendingEnvelopes(incoming: MutableList<Incoming>) {
        // The cutoff is 7 × 24 × 3,600,000 = 604,800,000 ms before now.
        db.pending().purge(System.currentTimeMillis() - WEEK_MS)
        for (p in db.pending().all()) {
            val env = Envelope(me, p.id, p.from, p.type, p.ciphertext, p.ts)
            if (processEnvelope(env, incoming, fromPending = true)) db.pending().delete(p.id)
            else db.pending().put(p.copy(tries = p.tries + 1))
        }
    }

    /** Deletes expired messages and returns the next expiry reported by the message store. */
    suspend fun expireMessages(): Long? = locked {
        val now = System.currentTimeMillis()
        for (r in db.messages().expired(now)) {
            db.messages().delete(r.id)
            // The preview is cleared only when the expired message's send time equals the
            // conversation's last time, so expiring an older message leaves it.
            db.conversations().get(r.convId)?.let { c ->
                if (c.lastAt == r.sentAt) db.conversations().update(c.copy(lastPreview = ""))
            }
        }
        // Runs after the deletions, so the rows just removed are not counted.
        db.messages().nextExpiry()
    }

    /** Safety number for a contact's current identity key, or null if unknown. */
    suspend fun safetyNumber(uid: String): String? = locked {
        // Returns null from the locked block when no identity key is stored.
        val remoteKey = store.getIdentity(KeyManager.address(uid)) ?: return@locked null
        keys.safetyNumber(me, uid, remoteKey)
    }

    suspend fun setBlocked(uid: String, blocked: Boolean) { locked { db.contacts().setBlocked(uid, blocked) } }
    suspend fun setHidden(convId: String, hidden: Boolean) { locked { db.conversations().setHidden(convId, hidden) } }
    suspend fun setArchived(convId: String, archived: Boolean) { locked { db.conversations().setArchived(convId, archived) } }

    /** Delete the account on the server. */
    suspend fun deleteAccount(handle: String = myHandleName().first) = locked { transport.deleteAccount(me, handle) }

    /** Mark a contact verified / unverified. */
    suspend fun setVerified(uid: String, v: Boolean) = locked { db.contacts().setVerified(uid, v) }

    companion object {
        const val RETRY_TYPE = 100
        private val WEEK_MS = 7 * 24 * 3_600_000L
        private val EDIT_WINDOW_MS = 15 * 60 * 1000L
    }

    /** Immutable description of an outgoing local message. */
    data class Outgoing(
        val bytes: ByteArray, val mime: String, val kind: MsgKind,
        val name: String? = null, val width: Int? = null, val height: Int? = null,
        val durationMs: Long? = null, val waveform: List<Float>? = null,
        val viewOnce: Boolean = false,
        val caption: String = "",
    )
}
