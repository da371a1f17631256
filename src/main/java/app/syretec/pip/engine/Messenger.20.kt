package app.syretec.pip.engine

import app.syretec.pip.data.db.MsgKind
import app.syretec.pip.net.Transport

// This file holds part of the Messenger class. This part covers account deletion,
// contact verification and the immutable outgoing message value. It uses these members,
// declared in other parts of the class:
//   val db: PipDatabase
//   private suspend fun <T> locked(block: suspend () -> T): T
class Messenger(
    val me: String,
    private val transport: Transport,
) {
    /** Delete the account on the server. */
    suspend fun deleteAccount(handle: String) = locked { transport.deleteAccount(me, handle) }

    /** Mark a contact verified / unverified. */
    suspend fun setVerified(uid: String, v: Boolean) = locked { db.contacts().setVerified(uid, v) }

    /**
     * Even without a body, this declaration creates the Messenger.Companion object, so extension
     * functions and properties can be declared on it and called through the class name.
     */
    companion object

    /** Immutable description of an outgoing local message. */
    data class Outgoing(
        val bytes: ByteArray, val mime: String, val kind: MsgKind,
        val name: String? = null, val width: Int? = null, val height: Int? = null,
        val durationMs: Long? = null, val waveform: List<Float>? = null,
        val viewOnce: Boolean = false,
        val caption: String = "",
    )
}
