/*
 * Stand-in for com.google.firebase:firebase-auth (not served), a sign-in service that is not
 * rebuilt: a plain in-process account list that lets the app's code run. A Google ID token signs
 * into the account it first created (a new uid each time after that account is deleted); each
 * sign-in issues an opaque ID token that the push relay stand-in can check.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

open class AuthCredential internal constructor(internal val idToken: String?)

object GoogleAuthProvider {
    @JvmStatic fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken)
}

class AuthResult internal constructor(val user: FirebaseUser?)

class GetTokenResult internal constructor(val token: String?)

class FirebaseUser internal constructor(val uid: String, val displayName: String?) {
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = synchronized(FirebaseAuth) {
        val t = FirebaseAuth.tokens.entries.firstOrNull { it.value == uid }?.key
        if (t == null) Tasks.forException(IllegalStateException("User has been deleted or signed out"))
        else Tasks.forResult(GetTokenResult(t))
    }

    fun delete(): Task<Void?> = synchronized(FirebaseAuth) {
        FirebaseAuth.accounts.values.remove(uid)
        FirebaseAuth.tokens.values.removeAll { it == uid }
        FirebaseAuth.getInstance().let { if (it.currentUser?.uid == uid) it.currentUser = null }
        Tasks.forResult(null)
    }
}

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        internal set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = synchronized(FirebaseAuth) {
        val google = credential.idToken
        if (google.isNullOrBlank()) return Tasks.forException(IllegalArgumentException("The supplied auth credential is malformed"))
        val uid = accounts.getOrPut(google) { UUID.randomUUID().toString().replace("-", "").take(28) }
        tokens.values.removeAll { it == uid }
        tokens[UUID.randomUUID().toString()] = uid
        currentUser = FirebaseUser(uid, null)
        Tasks.forResult(AuthResult(currentUser))
    }

    fun signOut() { currentUser = null }

    companion object {
        private val instance = FirebaseAuth()
        /** Google ID token → uid, and issued ID token → uid. */
        internal val accounts = mutableMapOf<String, String>()
        internal val tokens = mutableMapOf<String, String>()

        @JvmStatic fun getInstance() = instance

        /** The uid an ID token was issued to, while it is valid. */
        internal fun uidOfIdToken(token: String): String? = synchronized(FirebaseAuth) { tokens[token] }
    }
}
