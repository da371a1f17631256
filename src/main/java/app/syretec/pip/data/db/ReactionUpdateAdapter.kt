/*
 * Writes all four columns of a ReactionEntity back over the row that matches its msgId and uid.
 */
package app.syretec.pip.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

class ReactionUpdateAdapter internal constructor() : EntityDeleteOrUpdateAdapter<ReactionEntity>() {
  override fun createQuery(): String =
      "UPDATE `reactions` SET `msgId` = ?,`uid` = ?,`emoji` = ?,`at` = ? WHERE `msgId` = ? AND `uid` = ?"

  override fun bind(statement: SQLiteStatement, entity: ReactionEntity) {
    statement.bindText(1, entity.msgId)
    statement.bindText(2, entity.uid)
    statement.bindText(3, entity.emoji)
    statement.bindLong(4, entity.at)
    // Positions 5 and 6 put the same key into the WHERE clause, so the key columns are rewritten
    // with their own values and only emoji and at change.
    statement.bindText(5, entity.msgId)
    statement.bindText(6, entity.uid)
  }
}
