/* Stand-in for SQLCipher's native library (libsqlcipher.so), which is built for Android only.
   It exports nothing: it exists so that System.loadLibrary("sqlcipher") succeeds on a JVM, where
   stubs/net/zetetic/database/sqlcipher/SupportOpenHelperFactory.kt does the database work. */
