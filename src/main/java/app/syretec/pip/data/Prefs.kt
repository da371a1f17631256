/*
 * Wraps one private SharedPreferences file as typed read-write properties, each bound to its own
 * key, with a default returned while the key is absent. Every setter writes a single value and
 * calls apply(), which updates the in-memory copy at once and writes to disk in the background, so
 * the next getter already sees the change. Enum settings are stored by constant name and fall back
 * to a default if the stored text matches no constant.
 */
package app.syretec.pip.data

import android.content.Context
import app.syretec.pip.notif.NotifPrivacy
import app.syretec.pip.ui.screens.DarkMode
import app.syretec.pip.ui.theme.LookId

/** Key-value prefs for local settings (plaintext). */
class Prefs(context: Context) {
    /**
     * All properties share this one file, so each key string below must stay unique within the
     * class.
     */
    private val prefs = context.getSharedPreferences("pip", Context.MODE_PRIVATE)

    /**
     * Stored as v.key; a missing value reaches LookId.fromKey as null, which leaves the default
     * choice to LookId.
     */
    var look: LookId
        get() = LookId.fromKey(prefs.getString("look", null))
        set(v) = prefs.edit().putString("look", v.key).apply()

    /**
     * runCatching turns the IllegalArgumentException that valueOf throws on an unrecognised name
     * into SYSTEM; the !! holds because getString is given a non-null default.
     */
    var darkMode: DarkMode
        get() = runCatching { DarkMode.valueOf(prefs.getString("dark", DarkMode.SYSTEM.name)!!) }.getOrDefault(DarkMode.SYSTEM)
        set(v) = prefs.edit().putString("dark", v.name).apply()

    var demo: Boolean
        get() = prefs.getBoolean("demo", false)
        set(v) = prefs.edit().putBoolean("demo", v).apply()

    /** chosen username */
    var handle: String?
        get() = prefs.getString("handle", null)
        set(v) = prefs.edit().putString("handle", v).apply()

    /**
     * A missing key yields an empty string, and the ?: "" keeps the property non-null.
     */
    var displayName: String
        get() = prefs.getString("name", "") ?: ""
        set(v) = prefs.edit().putString("name", v).apply()

    // settings
    var notifPrivacy: NotifPrivacy
        get() = runCatching { NotifPrivacy.valueOf(prefs.getString("notifPrivacy", NotifPrivacy.FULL.name)!!) }.getOrDefault(NotifPrivacy.FULL)
        set(v) = prefs.edit().putString("notifPrivacy", v.name).apply()

    var readReceipts: Boolean
        get() = prefs.getBoolean("readReceipts", true)
        set(v) = prefs.edit().putBoolean("readReceipts", v).apply()

    var appLock: Boolean
        get() = prefs.getBoolean("appLock", false)
        set(v) = prefs.edit().putBoolean("appLock", v).apply()

    var lockAfter: Int
        get() = prefs.getInt("lockAfter", 60)
        set(v) = prefs.edit().putInt("lockAfter", v).apply()

    var blockScreenshots: Boolean
        get() = prefs.getBoolean("blockScreenshots", true)
        set(v) = prefs.edit().putBoolean("blockScreenshots", v).apply()

    var typingIndicators: Boolean
        get() = prefs.getBoolean("typing", true)
        set(v) = prefs.edit().putBoolean("typing", v).apply()

    // backup
    var autoBackup: Boolean
        get() = prefs.getBoolean("autoBackup", false)
        set(v) = prefs.edit().putBoolean("autoBackup", v).apply()

    var lastBackupAt: Long
        get() = prefs.getLong("lastBackupAt", 0)
        set(v) = prefs.edit().putLong("lastBackupAt", v).apply()

    var phraseConfirmed: Boolean
        get() = prefs.getBoolean("phraseConfirmed", false)
        set(v) = prefs.edit().putBoolean("phraseConfirmed", v).apply()

    /**
     * Setting null removes the key, because SharedPreferences treats putString with null as
     * remove, so the getter then returns null again.
     */
    var driveToken: String?
        get() = prefs.getString("driveToken", null)
        set(v) = prefs.edit().putString("driveToken", v).apply()

    var avatarEmoji: String?
        get() = prefs.getString("avatarEmoji", null)
        set(v) = prefs.edit().putString("avatarEmoji", v).apply()

    /**
     * Kept separately from avatarEmoji: both can hold values at once, and clearing one with null
     * leaves the other unchanged.
     */
    var avatarPath: String?
        get() = prefs.getString("avatarPath", null)
        set(v) = prefs.edit().putString("avatarPath", v).apply()

    var linkPreviews: Boolean
        get() = prefs.getBoolean("linkPreviews", true)
        set(v) = prefs.edit().putBoolean("linkPreviews", v).apply()

    var haptics: Boolean
        get() = prefs.getBoolean("haptics", true)
        set(v) = prefs.edit().putBoolean("haptics", v).apply()

    var onboarded: Boolean
        get() = prefs.getBoolean("onboarded", false)
        set(v) = prefs.edit().putBoolean("onboarded", v).apply()

    var supporter: Boolean
        get() = prefs.getBoolean("supporter", false)
        set(v) = prefs.edit().putBoolean("supporter", v).apply()
}
