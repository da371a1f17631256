// Stand-in for net.zetetic:sqlcipher-android's SupportOpenHelperFactory. The served library is a JNI
// wrapper whose native part is built for Android only and cannot load on a JVM; this one hands the
// database to androidx.sqlite's framework open helper, so the file is NOT encrypted here.
package net.zetetic.database.sqlcipher

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

class SupportOpenHelperFactory(@Suppress("unused") private val password: ByteArray) : SupportSQLiteOpenHelper.Factory {
    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper =
        FrameworkSQLiteOpenHelperFactory().create(configuration)
}
