package app.syretec.pip.crypto

import java.util.UUID
import org.signal.libsignal.protocol.DuplicateMessageException
import org.signal.libsignal.protocol.InvalidKeyException
import org.signal.libsignal.protocol.InvalidKeyIdException
import org.signal.libsignal.protocol.InvalidMessageException
import org.signal.libsignal.protocol.InvalidVersionException
import org.signal.libsignal.protocol.LegacyMessageException
import org.signal.libsignal.protocol.NoSessionException
import org.signal.libsignal.protocol.SessionBuilder
import org.signal.libsignal.protocol.SessionCipher
import org.signal.libsignal.protocol.UntrustedIdentityException
import org.signal.libsignal.protocol.groups.GroupCipher
import org.signal.libsignal.protocol.groups.GroupSessionBuilder
import org.signal.libsignal.protocol.message.CiphertextMessage
import org.signal.libsignal.protocol.message.PreKeySignalMessage
import org.signal.libsignal.protocol.message.SenderKeyDistributionMessage
import org.signal.libsignal.protocol.message.SignalMessage
import org.signal.libsignal.protocol.state.PreKeyBundle
import org.signal.libsignal.protocol.state.SignalProtocolStore

/**
 * Signal E2E via libsignal — X3DH session setup + Double Ratchet for 1:1,
 * sender keys for groups.
 *
 * Sealer holds no state of its own — all session/identity state lives in the
 * caller's [SignalProtocolStore].
 *
 * Wire format for [seal]/[open]:
 *   - type = 3: a prekey message — carries X3DH material + the first ratchet msg.
 *   - type = 2: an ordinary Double Ratchet message.
 *   - type = 7: a group sender-key message, handled by [sealGroup]/[openGroup].
 *
 * Group (sender-key) messaging is driven by the separate Group* methods below
 * rather than [seal]/[open]: these work with the SENDER KEY
 * ([SenderKeyDistributionMessage]/[GroupCipher]) — a key one member sends to
 * each other member — not with pairwise X3DH/Double Ratchet. Every member
 * decrypts the same group ciphertext with their own copy of that sender key.
 */
class Sealer(private val store: SignalProtocolStore) {

    /** True when we already share a Signal session with [uid] (no X3DH needed). */
    fun hasSession(uid: String): Boolean =
        store.containsSession(KeyManager.address(uid))

    /**
     * X3DH: build+persist a session toward [uid] from their prekey
     * [bundle]. After this returns, [seal] works toward them.
     */
    fun startSession(uid: String, bundle: PreKeyBundle) {
        // libsignal checks the bundle's signed-prekey signature and the peer identity against the
        // store here; on failure it throws and no session is stored.
        SessionBuilder(store, KeyManager.address(uid)).process(bundle)
    }

    /** E2E-encrypt [plaintext] for peer [toUid]; type is prekey vs ratchet. */
    fun seal(toUid: String, plaintext: ByteArray): Sealed {
        // Each call advances the sending chain and saves it to the store. Until the peer has
        // replied, libsignal keeps returning prekey messages (type 3).
        val msg = SessionCipher(store, KeyManager.address(toUid)).encrypt(plaintext)
        // The type must travel with the ciphertext, because [open] picks the parser from it.
        return Sealed(msg.type, msg.serialize())
    }

    /** Decrypt an envelope from peer [fromUid] into plaintext bytes. */
    @Throws(
        DuplicateMessageException::class,
        InvalidKeyException::class,
        InvalidKeyIdException::class,
        InvalidMessageException::class,
        InvalidVersionException::class,
        LegacyMessageException::class,
        NoSessionException::class,
        UntrustedIdentityException::class,
    )
    fun open(fromUid: String, sealed: Sealed): ByteArray {
        val cipher = SessionCipher(store, KeyManager.address(fromUid))
        // Type 7 fails here with IllegalStateException. Group messages must go to [openGroup].
        return when (sealed.type) {
            CiphertextMessage.WHISPER_TYPE ->
                cipher.decrypt(SignalMessage(sealed.ciphertext))
            // This may create the session from the embedded X3DH material. Opening the same
            // envelope twice throws DuplicateMessageException.
            CiphertextMessage.PREKEY_TYPE ->
                cipher.decrypt(PreKeySignalMessage(sealed.ciphertext))
            else -> error("unexpected envelope type ${sealed.type}")
        }
    }

    // Group / sender-key messaging. [myUid] is always who WE are ("this
    // sender") — never a peer we're merely messaging.

    /**
     * Create our own sender key for [distributionId]. Returns
     * [SenderKeyDistributionMessage.serialize] bytes, ready to ship to each
     * member.
     */
    fun createSenderKey(myUid: String, distributionId: UUID): ByteArray =
        GroupSessionBuilder(store).create(
            KeyManager.address(myUid),
            distributionId,
        ).serialize()

    /** Import another member's sender key from their [distribution] message. */
    fun processSenderKey(fromUid: String, distribution: ByteArray) {
        // This must run before [openGroup] for this sender, or decrypt throws NoSessionException.
        // Malformed bytes throw from the message constructor before anything is stored.
        GroupSessionBuilder(store).process(
            KeyManager.address(fromUid),
            SenderKeyDistributionMessage(distribution),
        )
    }

    /**
     * Encrypt [plaintext] with our own sender key for [distributionId]
     * (one ciphertext, used for every group member).
     */
    fun sealGroup(myUid: String, distributionId: UUID, plaintext: ByteArray): Sealed {
        // [createSenderKey] must already have run for this distributionId. Each call advances our
        // sender chain.
        val msg = GroupCipher(store, KeyManager.address(myUid)).encrypt(distributionId, plaintext)
        return Sealed(msg.type, msg.serialize())
    }

    /** Decrypt a group message from [fromUid] using their imported sender key. */
    @Throws(
        DuplicateMessageException::class,
        InvalidMessageException::class,
        LegacyMessageException::class,
        NoSessionException::class,
    )
    fun openGroup(fromUid: String, sealed: Sealed): ByteArray {
        // 7 = group sender-key message
        require(sealed.type == CiphertextMessage.SENDERKEY_TYPE)
        // The distribution id is read from the message itself, so no UUID is passed.
        return GroupCipher(store, KeyManager.address(fromUid)).decrypt(sealed.ciphertext)
    }

    /** True once we've imported [fromUid]'s sender key for [distributionId]. */
    fun hasSenderKey(fromUid: String, distributionId: UUID): Boolean =
        store.loadSenderKey(KeyManager.address(fromUid), distributionId) != null

    /** Drop every session we hold for [uid]; the next send toward [uid]
     *  needs a fresh X3DH. */
    fun resetSession(uid: String) {
        // Only pairwise sessions go. Imported sender keys stay, so group messages from [uid] still
        // open.
        store.deleteAllSessions(uid)
    }

    /**
     * Lets callers route an envelope to [openGroup] or [open] before decrypting.
     */
    companion object {
        /** True for a group sender-key message type (7). */
        fun isGroupType(type: Int) = type == CiphertextMessage.SENDERKEY_TYPE
    }
}
