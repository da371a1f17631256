/*
 * Room entity storing one pre-key record as raw bytes under its integer id.
 */
package app.syretec.pip.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "prekeys") data class PreKeyRow(@PrimaryKey val id: Int, val record: ByteArray)
