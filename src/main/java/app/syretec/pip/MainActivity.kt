/*
 * Hosts the Compose UI and relays lifecycle and launch intents to the shared PipViewModel, storing
 * notification taps and invite links as pending values on it for the UI to act on.
 */
package app.syretec.pip

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.fragment.app.FragmentActivity
import app.syretec.pip.data.Prefs
import app.syretec.pip.notif.Notifier
import app.syretec.pip.ui.theme.LookIcons

class MainActivity : FragmentActivity() {

    private val vm: PipViewModel by viewModels()

    /**
     * The result is ignored, so the app runs the same whether or not notifications are granted.
     */
    private val askNotifications =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* no-op */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the window is built with the theme matching the saved look.
        setTheme(LookIcons.splashTheme(Prefs(this).look))
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // POST_NOTIFICATIONS became a runtime permission at API 33.
        if (Build.VERSION.SDK_INT >= 33) {
            askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        handleIntent(intent)

        setContent {
            PipRoot(vm)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        vm.onForeground()
    }

    override fun onStop() {
        super.onStop()
        vm.onBackground()
    }

    private fun handleIntent(intent: Intent?) {
        // An intent with neither extra nor invite path leaves earlier pending values untouched.
        intent?.getStringExtra(Notifier.EXTRA_CONV)?.let { vm.pendingOpenConversation = it }
        // Invite links look like .../i/<handle>
        intent?.data?.takeIf { it.path?.startsWith("/i/") == true }
            ?.lastPathSegment?.lowercase()?.let { vm.pendingInviteHandle = it }
    }
}
