package app.syretec.pip.ui.theme

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import app.syretec.pip.R

/**
 * Launcher-icon switching via activity-alias components.
 * Exactly one alias is enabled: the one for the chosen Look.
 */
object LookIcons {
    /**
     * Every LookId needs an entry here; a Look without one leaves every alias disabled.
     */
    private val alias = mapOf(
        LookId.PIP to "IconPip",
        LookId.INKWELL to "IconInkwell",
        LookId.BLIP to "IconBlip",
        LookId.LUMEN to "IconLumen",
        LookId.ZINE to "IconZine",
    )

    // DONT_KILL_APP so switching the icon doesn't kill the running app;
    // failures are ignored.
    fun apply(context: Context, look: LookId) {
        val pm = context.packageManager
        val pkg = context.packageName
        for ((id, name) in alias) {
            val state = if (id == look) {
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            } else {
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            }
            // Class names use the fixed app.syretec.pip prefix, not the runtime package name.
            val component = ComponentName(pkg, "app.syretec.pip.$name")
            // Writes only when the state differs, so repeated calls change nothing.
            if (pm.getComponentEnabledSetting(component) != state) {
                // A failed write is dropped and the loop carries on with the remaining aliases.
                runCatching { pm.setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP) }
            }
        }
    }

    /** The splash theme matching the Look. */
    fun splashTheme(look: LookId): Int = when (look) {
        LookId.PIP -> R.style.Theme_Pip_Splash_Pip
        LookId.INKWELL -> R.style.Theme_Pip_Splash_Inkwell
        LookId.BLIP -> R.style.Theme_Pip_Splash_Blip
        LookId.LUMEN -> R.style.Theme_Pip_Splash_Lumen
        LookId.ZINE -> R.style.Theme_Pip_Splash_Zine
    }
}
