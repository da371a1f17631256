package app.syretec.pip.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A Kyber (post-quantum) pre-key: (id, serialized record, used). */
@Entity(tableName = "sig_kyber_prekeys")
data class KyberPreKeyRow(@PrimaryKey val id: Int, val record: ByteArray, val used: Boolean = false)
