/*
 * Stand-in for Google sign-in on a device (Credential Manager's Google provider in Play Services,
 * androidx.credentials:credentials-play-services-auth), a sign-in service that is not rebuilt.
 * Credential Manager finds it through the manifest's "androidx.credentials.CREDENTIAL_PROVIDER_KEY"
 * meta-data. It answers a GetGoogleIdOption with a Google ID token for the device's first Google
 * account (AccountManager, type "com.google"; its user data "name" is the display name), without a
 * picker; the token is the same on every sign-in to that account, so the Firebase Auth stand-in
 * maps it to one uid. [GoogleAccount] also serves the Identity stand-in's access tokens.
 */
package app.syretec.pip.stubs

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.security.MessageDigest
import java.util.concurrent.Executor

internal object GoogleAccount {
    /** The device's first Google account, or null when there is none. */
    fun of(context: Context): Account? = AccountManager.get(context).getAccountsByType("com.google").firstOrNull()

    /** An opaque token, the same for the same parts. */
    fun token(prefix: String, vararg parts: String): String = prefix + MessageDigest.getInstance("SHA-256")
        .digest(parts.joinToString("\n").encodeToByteArray()).joinToString("") { "%02x".format(it) }
}

class GoogleSignIn(private val context: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.firstOrNull { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
            ?.let { GetGoogleIdOption.createFrom(it.requestData) }
        val account = GoogleAccount.of(this.context)
        executor.execute {
            if (option == null || account == null) callback.onError(NoCredentialException("No Google account"))
            else callback.onResult(GetCredentialResponse(
                GoogleIdTokenCredential.Builder()
                    .setId(account.name)
                    .setIdToken(GoogleAccount.token("gid.", option.serverClientId, account.name))
                    .setDisplayName(AccountManager.get(this.context).getUserData(account, "name"))
                    .build()
            ))
        }
    }

    override fun onCreateCredential(
        context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException()) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }
}
