/*
 * Stand-in for androidx.credentials' bridge to the device's system Credential Manager service
 * (Android 14+), which these machines lack: under Robolectric the service answers no request, so
 * this class replaces the library's bridge and reports it unavailable. Credential Manager then
 * takes the provider the app's manifest names (app.syretec.pip.stubs.GoogleSignIn), as it does on a
 * device without the system service.
 */
package androidx.credentials

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import java.util.concurrent.Executor

@Suppress("UNUSED_PARAMETER")
class CredentialProviderFrameworkImpl(context: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = false

    override fun onGetCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) = throw UnsupportedOperationException()

    override fun onCreateCredential(
        context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = throw UnsupportedOperationException()

    override fun onClearCredential(
        request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = throw UnsupportedOperationException()
}
