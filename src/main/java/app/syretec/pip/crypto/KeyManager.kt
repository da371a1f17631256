/*
 * Creates this device's libsignal prekeys in the given store and converts public key material to
 * and from base64 for publishing. ensureLocalKeys creates the signed EC prekey and the Kyber
 * prekey under fixed ids only when they are missing, signs each public key with the identity key
 * and returns them as a PublicBundle; generateOneTimeKeys adds batches of one-time EC prekeys. In
 * the other direction, bundleFor decodes a peer's published PublicBundle and optional one-time key
 * into a PreKeyBundle for starting a session. The store is the only shared state; the identity key
 * pair and registration id are read from it, not created here.
 */
package app.syretec.pip.crypto

import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.fingerprint.NumericFingerprintGenerator
import org.signal.libsignal.protocol.kem.KEMKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyType
import org.signal.libsignal.protocol.kem.KEMPublicKey
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyBundle
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SignalProtocolStore
import org.signal.libsignal.protocol.state.SignedPreKeyRecord
import java.security.SecureRandom
import java.util.Base64

/**
 * Generates and owns the local device's Signal E2E key material,
 * and turns a published [PublicBundle] back into a libsignal
 * [PreKeyBundle] when opening a session to someone.
 *
 * Pure libsignal — no Android dependencies.
 */
class KeyManager(private val store: SignalProtocolStore) {

    companion object {
        /**
         * Every address built by address and every bundle built by bundleFor uses this one device
         * id.
         */
        const val DEVICE_ID = 1
        /**
         * With fixed ids, at most one signed prekey and one Kyber prekey exist, and
         * ensureLocalKeys reuses them once stored.
         */
        const val SIGNED_PREKEY_ID = 1
        const val KYBER_PREKEY_ID = 1
        const val OTP_LOW_WATER = 20
        /**
         * Default count for generateOneTimeKeys.
         */
        const val OTP_BATCH = 100

        fun address(uid: String) = SignalProtocolAddress(uid, DEVICE_ID)
    }

    /** Idempotently create the signed prekey + kyber prekey and return the public bundle. */
    fun ensureLocalKeys(): PublicBundle {
        val identity: IdentityKeyPair = store.getIdentityKeyPair()
        val regId = store.getLocalRegistrationId()

        // Signing the serialized public key with the identity private key lets a peer verify that
        // this prekey belongs to this identity.
        if (!store.containsSignedPreKey(SIGNED_PREKEY_ID)) {
            val kp = ECKeyPair.generate()
            val sig = identity.privateKey.calculateSignature(kp.publicKey.serialize())
            store.storeSignedPreKey(
                SIGNED_PREKEY_ID,
                SignedPreKeyRecord(SIGNED_PREKEY_ID, System.currentTimeMillis(), kp, sig)
            )
        }
        // Same as above for the post-quantum KEM prekey, using Kyber-1024.
        if (!store.containsKyberPreKey(KYBER_PREKEY_ID)) {
            val k = KEMKeyPair.generate(KEMKeyType.KYBER_1024)
            val sig = identity.privateKey.calculateSignature(k.publicKey.serialize())
            store.storeKyberPreKey(
                KYBER_PREKEY_ID,
                KyberPreKeyRecord(KYBER_PREKEY_ID, System.currentTimeMillis(), k, sig)
            )
        }

        // Reading back from the store rather than using kp or k makes the returned bundle the same
        // on every call, including calls that generated nothing.
        val spk = store.loadSignedPreKey(SIGNED_PREKEY_ID)
        val kpk = store.loadKyberPreKey(KYBER_PREKEY_ID)

        return PublicBundle(
            identityKey = b64(identity.publicKey.serialize()),
            registrationId = regId,
            signedPreKeyId = spk.id,
            signedPreKey = b64(spk.keyPair.publicKey.serialize()),
            signedPreKeySignature = b64(spk.signature),
            kyberPreKeyId = kpk.id,
            kyberPreKey = b64(kpk.keyPair.publicKey.serialize()),
            kyberPreKeySignature = b64(kpk.signature)
        )
    }

    /** Create a fresh batch of one-time keys, stored locally and returned. */
    fun generateOneTimeKeys(startId: Int, count: Int = OTP_BATCH): List<PublicOneTimeKey> {
        // Ids run from startId + 1 to startId + count, so startId 40 with count 3 stores and
        // returns ids 41, 42 and 43; the caller must pass the last id already used so ids do not
        // repeat.
        return (1..count).map { i ->
            val id = startId + i
            val kp = ECKeyPair.generate()
            store.storePreKey(id, PreKeyRecord(id, kp))
            PublicOneTimeKey(id, b64(kp.publicKey.serialize()))
        }
    }

    /**
     * Build a libsignal [PreKeyBundle] from a fetched public bundle
     * (the one-time key may be null).
     */
    fun bundleFor(uid: String, pub: PublicBundle, otp: PublicOneTimeKey?): PreKeyBundle {
        // Without a one-time key the bundle gets id -1 and a null key; malformed base64 in any
        // field makes unb64 throw IllegalArgumentException.
        return PreKeyBundle(
            pub.registrationId,
            DEVICE_ID,
            otp?.id ?: -1,
            if (otp != null) ECPublicKey(unb64(otp.key)) else null,
            pub.signedPreKeyId,
            ECPublicKey(unb64(pub.signedPreKey)),
            unb64(pub.signedPreKeySignature),
            IdentityKey(unb64(pub.identityKey)),
            pub.kyberPreKeyId,
            KEMPublicKey(unb64(pub.kyberPreKey)),
            unb64(pub.kyberPreKeySignature)
        )
    }

    /** Numeric safety number between us and a peer. */
    fun safetyNumber(myUid: String, theirUid: String, theirIdentity: IdentityKey): String {
        // Both sides pass their own uid bytes and identity key, so each computes the same
        // fingerprint; the display text is then split every 5 characters, turning "1234567890"
        // into "12345 67890".
        val gen = NumericFingerprintGenerator(5200)
        val fpr = gen.createFor(
            2,
            myUid.toByteArray(), store.getIdentityKeyPair().publicKey,
            theirUid.toByteArray(), theirIdentity
        )
        // grouped 5-digit chunks
        return fpr.displayableFingerprint.displayText.chunked(5).joinToString(" ")
    }

    /** Random URL-safe blob id. */
    fun randomBlobId(): String {
        // 18 bytes encode to exactly 24 base64 characters with no '=' padding, since 18 is a
        // multiple of 3; replacing '+' and '/' then leaves only URL-safe characters.
        val bytes = ByteArray(18)
        SecureRandom().nextBytes(bytes)
        val raw = b64(bytes)
        return raw.replace('+', '-').replace('/', '_')
    }
}

/**
 * Standard base64 alphabet with padding; only randomBlobId swaps in the URL-safe characters.
 */
internal fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)

/**
 * Throws IllegalArgumentException for input that is not valid standard base64, which bundleFor
 * passes on to its caller.
 */
internal fun unb64(s: String): ByteArray = Base64.getDecoder().decode(s)
