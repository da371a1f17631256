package app.syretec.pip.data.db

import androidx.room.Entity

// ── group members ─────────────────────────────────────────────────────────────
@Entity(tableName = "members", primaryKeys = ["convId", "uid"])
data class MemberEntity(
    val convId: String,
    val uid: String,
    val role: String = "member",
    val joinedAt: Long,
    val needsSenderKey: Boolean = false,
)
