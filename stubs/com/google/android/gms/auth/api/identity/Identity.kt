/*
 * Stand-in for the Identity entry point of com.google.android.gms:play-services-auth (Play
 * Services' AuthorizationClient), a sign-in service that is not rebuilt; this class replaces the
 * library's Identity with the one member the app calls. Authorization is granted at once, without a
 * consent screen, to the device's first Google account (see app.syretec.pip.stubs.GoogleSignIn):
 * an access token that is the same on every call for that account, which the Drive stand-in server
 * keeps files under. With no account, authorize fails; a consent result without data is cancelled.
 */
package com.google.android.gms.auth.api.identity

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.syretec.pip.stubs.GoogleAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Identity {
    @JvmStatic fun getAuthorizationClient(activity: Activity): AuthorizationClient = Client(activity)

    private class Client(private val context: Context) : AuthorizationClient {
        private fun result(): AuthorizationResult {
            val account = GoogleAccount.of(context) ?: throw ApiException(Status(4, "No Google account on this device"))
            return AuthorizationResult(null, GoogleAccount.token("ya29.", account.name), null, emptyList(), null, null)
        }

        override fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> =
            try { Tasks.forResult(result()) } catch (e: ApiException) { Tasks.forException(e) }

        override fun getAuthorizationResultFromIntent(data: Intent?): AuthorizationResult =
            if (data == null) throw ApiException(Status.RESULT_CANCELED) else result()

        override fun revokeAccess(request: RevokeAccessRequest): Task<Void> = Tasks.forResult(null)
        override fun clearToken(request: ClearTokenRequest): Task<Void> = Tasks.forResult(null)
        override fun getApiKey() = throw UnsupportedOperationException("no Play Services API here")
    }
}
