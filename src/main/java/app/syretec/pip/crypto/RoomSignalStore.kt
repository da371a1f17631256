/*
 * Implements libsignal's protocol store on top of a SignalDao, turning each store call into a row
 * read or write keyed by a string or an integer id. Per-device state (identities, sessions and
 * sender keys) is keyed by the "name.deviceId" string from key(), so every method that touches
 * those rows must build that string the same way. The local identity key pair and the registration
 * id are created on first read and saved in the key-value table, so later reads return the same
 * values. Records are kept as serialized bytes and rebuilt into libsignal record objects on each
 * load.
 */
package app.syretec.pip.crypto

import app.syretec.pip.data.db.IdentityRow
import app.syretec.pip.data.db.KvRow
import app.syretec.pip.data.db.KyberPreKeyRow
import app.syretec.pip.data.db.PreKeyRow
import app.syretec.pip.data.db.SenderKeyRow
import app.syretec.pip.data.db.SessionRow
import app.syretec.pip.data.db.SignalDao
import app.syretec.pip.data.db.SignedPreKeyRow

import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

import kotlin.random.Random

import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.InvalidKeyIdException
import org.signal.libsignal.protocol.NoSessionException
import org.signal.libsignal.protocol.ReusedBaseKeyException
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.groups.state.SenderKeyRecord
import org.signal.libsignal.protocol.state.IdentityKeyStore
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SessionRecord
import org.signal.libsignal.protocol.state.SignalProtocolStore
import org.signal.libsignal.protocol.state.SignedPreKeyRecord

/** SignalProtocolStore multiplexed per (remoteUser, deviceId). Room-backed. */
class RoomSignalStore(private val dao: SignalDao) : SignalProtocolStore {

    /**
     * Builds the row key as the name, a dot, then the device id; for example, name "alice" with
     * device 2 gives "alice.2". getSubDeviceSessions depends on the device id coming after the
     * last dot.
     */
    private fun key(a: SignalProtocolAddress) = "${a.name}.${a.deviceId}"

    override fun getIdentityKeyPair(): IdentityKeyPair {
        // Returns the stored pair when one exists; otherwise it generates a pair and saves it
        // before returning, so every later call sees the same pair.
        val b64 = dao.kv("identity")
        if (b64 != null) return IdentityKeyPair(Base64.getDecoder().decode(b64))
        val kp = IdentityKeyPair.generate()
        dao.putKv(KvRow("identity", Base64.getEncoder().encodeToString(kp.serialize())))
        return kp
    }

    override fun getLocalRegistrationId(): Int {
        val v = dao.kv("registrationId")
        if (v != null) return v.toInt()
        // The upper bound is exclusive, so ids fall in 1..16379; the value is saved as a decimal
        // string and parsed back with toInt above.
        val id = Random.nextInt(1, 16380)
        dao.putKv(KvRow("registrationId", id.toString()))
        return id
    }

    override fun saveIdentity(address: SignalProtocolAddress, identityKey: IdentityKey): IdentityKeyStore.IdentityChange {
        // Reads the previous key before overwriting it so a change can be detected; the new key is
        // stored in every case.
        val old = dao.identity(key(address))
        dao.putIdentity(IdentityRow(key(address), identityKey.serialize()))
        // Returns REPLACED_EXISTING only when a prior key existed and its bytes differ; a first
        // save or an identical key gives NEW_OR_UNCHANGED.
        return if (old != null && !old.key.contentEquals(identityKey.serialize()))
            IdentityKeyStore.IdentityChange.REPLACED_EXISTING
        else IdentityKeyStore.IdentityChange.NEW_OR_UNCHANGED
    }

    override fun isTrustedIdentity(address: SignalProtocolAddress, identityKey: IdentityKey, direction: IdentityKeyStore.Direction) = true

    override fun getIdentity(address: SignalProtocolAddress): IdentityKey? =
        dao.identity(key(address))?.let { IdentityKey(it.key) }

    /**
     * A missing id raises InvalidKeyIdException instead of returning null, and the signed and
     * Kyber loaders below do the same.
     */
    @Throws(InvalidKeyIdException::class)
    override fun loadPreKey(id: Int): PreKeyRecord =
        dao.preKey(id)?.let { PreKeyRecord(it.record) } ?: throw InvalidKeyIdException("no prekey $id")

    override fun storePreKey(id: Int, record: PreKeyRecord) = dao.putPreKey(PreKeyRow(id, record.serialize()))

    override fun containsPreKey(id: Int) = dao.preKey(id) != null

    override fun removePreKey(id: Int) = dao.deletePreKey(id)

    override fun loadSession(address: SignalProtocolAddress): SessionRecord? =
        dao.session(key(address))?.let { SessionRecord(it.record) }

    @Throws(NoSessionException::class)
    override fun loadExistingSessions(addresses: List<SignalProtocolAddress>): List<SessionRecord> {
        // Fetches all rows in one query, then maps them back in input order; the first address
        // without a row aborts the whole call with NoSessionException.
        val rows = dao.sessions(addresses.map { key(it) }).associateBy { it.address }
        return addresses.map { a ->
            rows[key(a)]?.let { SessionRecord(it.record) } ?: throw NoSessionException(a, "no session")
        }
    }

    /**
     * Takes the text after the last dot of each stored address, so "bob.3" gives 3; it drops
     * suffixes that are not integers and excludes KeyManager.DEVICE_ID.
     */
    override fun getSubDeviceSessions(name: String): MutableList<Int> =
        dao.sessionAddresses(name).mapNotNull { it.substringAfterLast('.').toIntOrNull() }
            .filter { it != KeyManager.DEVICE_ID }.toMutableList()

    override fun storeSession(address: SignalProtocolAddress, record: SessionRecord) =
        dao.putSession(SessionRow(key(address), record.serialize()))

    override fun containsSession(address: SignalProtocolAddress) = dao.session(key(address)) != null

    override fun deleteSession(address: SignalProtocolAddress) = dao.deleteSession(key(address))

    override fun deleteAllSessions(name: String) = dao.deleteSessions(name)

    @Throws(InvalidKeyIdException::class)
    override fun loadSignedPreKey(id: Int): SignedPreKeyRecord =
        dao.signedPreKey(id)?.let { SignedPreKeyRecord(it.record) } ?: throw InvalidKeyIdException("no signed prekey $id")

    override fun loadSignedPreKeys(): MutableList<SignedPreKeyRecord> =
        dao.signedPreKeys().map { SignedPreKeyRecord(it.record) }.toMutableList()

    override fun storeSignedPreKey(id: Int, record: SignedPreKeyRecord) = dao.putSignedPreKey(SignedPreKeyRow(id, record.serialize()))

    override fun containsSignedPreKey(id: Int) = dao.signedPreKey(id) != null

    override fun removeSignedPreKey(id: Int) = dao.deleteSignedPreKey(id)

    @Throws(InvalidKeyIdException::class)
    override fun loadKyberPreKey(id: Int): KyberPreKeyRecord =
        dao.kyberPreKey(id)?.let { KyberPreKeyRecord(it.record) } ?: throw InvalidKeyIdException("no kyber prekey $id")

    override fun loadKyberPreKeys(): MutableList<KyberPreKeyRecord> =
        dao.kyberPreKeys().map { KyberPreKeyRecord(it.record) }.toMutableList()

    override fun storeKyberPreKey(id: Int, record: KyberPreKeyRecord) =
        dao.putKyberPreKey(KyberPreKeyRow(id, record.serialize()))

    override fun containsKyberPreKey(id: Int) = dao.kyberPreKey(id) != null

    @Throws(ReusedBaseKeyException::class)
    override fun markKyberPreKeyUsed(kyberPreKeyId: Int, signedPreKeyId: Int, baseKey: ECPublicKey) {
        // Fingerprints the base key with SHA-256 so the marker key has a fixed length; for
        // example, ids 7 and 1 give "kyberused:7:1:" followed by the 44-character Base64 of the
        // 32-byte digest.
        val fp = MessageDigest.getInstance("SHA-256").digest(baseKey.serialize())
        val k = "kyberused:$kyberPreKeyId:$signedPreKeyId:" + Base64.getEncoder().encodeToString(fp)
        // The check comes before any write, so a second call with the same Kyber id, signed id and
        // base key throws ReusedBaseKeyException and changes nothing.
        if (dao.kv(k) != null) throw ReusedBaseKeyException("base key reused")
        dao.putKv(KvRow(k, "1"))
        dao.markKyberUsed(kyberPreKeyId)
    }

    /**
     * Sender keys are keyed by the address key, a pipe, then the distribution UUID; loadSenderKey
     * below must build the identical string.
     */
    override fun storeSenderKey(sender: SignalProtocolAddress, distributionId: UUID, record: SenderKeyRecord) =
        dao.putSenderKey(SenderKeyRow("${key(sender)}|$distributionId", record.serialize()))

    override fun loadSenderKey(sender: SignalProtocolAddress, distributionId: UUID): SenderKeyRecord? =
        dao.senderKey("${key(sender)}|$distributionId")?.let { SenderKeyRecord(it.record) }
}
