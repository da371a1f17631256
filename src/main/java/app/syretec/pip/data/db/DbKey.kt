package app.syretec.pip.data.db

import android.content.Context
import android.util.Base64
import java.security.SecureRandom

/**
 * Per-install secrets: the database passphrase (made on first use) and named secrets such as the
 * backup phrase's entropy, kept in the app's private "dbkey" preferences file.
 */
object DbKey {
    private const val PASSPHRASE = "db_passphrase"

    private fun store(context: Context) = context.getSharedPreferences("dbkey", Context.MODE_PRIVATE)

    @Synchronized
    fun passphrase(context: Context): ByteArray =
        getSecret(context, PASSPHRASE) ?: ByteArray(32).also { SecureRandom().nextBytes(it); putSecret(context, PASSPHRASE, it) }

    fun getSecret(context: Context, name: String): ByteArray? =
        store(context).getString(name, null)?.let { Base64.decode(it, Base64.NO_WRAP) }

    /** Null removes the secret. */
    fun putSecret(context: Context, name: String, value: ByteArray?) {
        store(context).edit().apply {
            if (value == null) remove(name) else putString(name, Base64.encodeToString(value, Base64.NO_WRAP))
        }.commit()
    }

    /** Installs a passphrase taken from a restored backup, so its database opens. */
    fun replace(context: Context, passphrase: ByteArray) = putSecret(context, PASSPHRASE, passphrase)
}
