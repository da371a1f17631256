/*
 * Checks AppLock against Robolectric's biometric shadows. prompt reports true after a successful
 * authentication and false after an error. unavailable returns non-null only when biometrics
 * cannot authenticate.
 */
package app.syretec.pip.lock

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Sets what the shadow BiometricManager reports for canAuthenticate, which unavailable reads.
     */
    private fun biometrics(on: Boolean) =
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(on)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun promptSucceedsThenFails() {
        biometrics(true)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val results = mutableListOf<Boolean>()
        // Each prompt needs the main looper idled to appear, and idled again after the shadow ends
        // the session so the callback runs.
        AppLock.prompt(activity, "Unlock Pip") { results += it }
        idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        AppLock.prompt(activity, "Unlock Pip") { results += it }
        idle()
        // A lockout error ends the second session, so its callback gets false.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts")
        idle()
        // results holds both outcomes in call order.
        assertEquals(listOf(true, false), results)
    }

    @Test fun unavailableWithoutBiometricsOrScreenLock() {
        biometrics(false)
        assertNotNull(AppLock.unavailable(app))
        biometrics(true)
        assertNull(AppLock.unavailable(app))
    }
}
