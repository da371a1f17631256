/*
 * Runs Drive authorization for the view model and routes the outcome: a token goes to driveReady,
 * a consent intent is launched, and a failure shows a long toast.
 */
package app.syretec.pip

import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.fragment.app.FragmentActivity
import app.syretec.pip.backup.Drive

internal suspend fun authorizeDrive(
    vm: PipViewModel,
    activity: FragmentActivity,
    consent: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
) {
    vm.ensurePhrase()
    // NeedsConsent hands its intent sender to the launcher, so the consent result arrives through
    // that launcher, not here.
    when (val a = vm.drive.authorize(activity)) {
        is Drive.Auth.Token -> vm.driveReady(a.token)
        is Drive.Auth.NeedsConsent ->
            consent.launch(
                IntentSenderRequest.Builder(a.intent.intentSender).build()
            )
        is Drive.Auth.Failed -> Toast.makeText(
            activity, "Drive: ${a.message}", Toast.LENGTH_LONG
        ).show()
    }
}
