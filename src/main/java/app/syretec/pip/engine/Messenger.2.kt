package app.syretec.pip.engine

import android.util.Log
import app.syretec.pip.crypto.KeyManager
import app.syretec.pip.crypto.RoomSignalStore
import app.syretec.pip.data.db.ContactEntity
import app.syretec.pip.data.db.ConvType
import app.syretec.pip.data.db.ConversationEntity
import app.syretec.pip.data.db.MemberEntity
import app.syretec.pip.data.db.PipDatabase
import app.syretec.pip.net.RemoteUser
import app.syretec.pip.net.Transport
import java.io.File
import java.util.Base64
import java.util.UUID

class Messenger(
    val me: String,
    val db: PipDatabase,
    private val store: RoomSignalStore,
    private val keys: KeyManager,
    private val transport: Transport
) {
    companion object

    var mediaDir: File? = null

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
        if (remaining >= 20) return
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
                ?.copy(handle = user.handle, displayName = user.displayName)
                ?: ContactEntity(uid = user.uid, handle = user.handle, displayName = user.displayName)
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
        db.contacts().upsert(ContactEntity(uid = me, handle = myHandle, displayName = myName))
        for (member in members) {
            db.contacts().upsert(
                db.contacts().get(member.uid)
                    ?.copy(handle = member.handle, displayName = member.displayName)
                    ?: ContactEntity(uid = member.uid, handle = member.handle, displayName = member.displayName)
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
}
