package app.syretec.pip.engine

import android.content.Context
import app.syretec.pip.crypto.Wire
import app.syretec.pip.data.db.ContactEntity
import app.syretec.pip.data.db.ConvType
import app.syretec.pip.data.db.MemberEntity
import app.syretec.pip.net.RemoteUser
import java.util.UUID

/**
 * Message engine: send/receive logic.
 */
class Messenger private constructor(private val ctx: Context) {
    val db = PipDatabase.get(ctx)
    private val kc = Keychain(ctx)
    private val relay = RelayClient(ctx)
    private val crypto = CryptoEngine(kc)
    val engine = MessageEngine(db, ctx)
    /** Conversation IDs currently on-screen. */
    val openConvs = java.util.Collections.synchronizedSet(mutableSetOf<String>())
    companion object {
        @Volatile private var instance: Messenger? = null
        fun get(ctx: Context) = instance ?: synchronized(this) {
            // The application context is kept so the singleton does not hold on to an Activity.
            instance ?: Messenger(ctx.applicationContext).also { instance = it }
        }
    }
    val me get() = PrefKeys.uid(ctx)
    val handle get() = PrefKeys.handle(ctx)
    val displayName get() = PrefKeys.displayName(ctx)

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
            db.members().upsertAll(fresh.map { MemberEntity(convId, it.uid, joinedAt = now, active = true) })
            val added = fresh.map { Wire.Member(it.uid, it.handle, it.displayName) }
            val list = db.members().contacts(convId).map { Wire.Member(it.uid, it.handle, it.name) }
            val allMembers = if (list.none { it.uid == me }) list + Wire.Member(me, myHandle, myName) else list
            // The welcome goes pairwise only to the new members, carrying the full list, title and
            // distributionId.
            deliverPairwise(
                fresh.map { it.uid },
                Wire(
                    type = "group", id = UUID.randomUUID().toString(), convId = convId, ts = now,
                    op = "create", title = conv.title, members = allMembers, distributionId = conv.distributionId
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
                        text = null, op = "add", members = added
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
    fun attMime(att: Wire.Att?): String = att?.mime ?: ""
}
