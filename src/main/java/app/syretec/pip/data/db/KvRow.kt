package app.syretec.pip.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One key-value setting of the Signal store (identity, registrationId, markers). */
@Entity(tableName = "kv") data class KvRow(@PrimaryKey val k: String, val v: String)
