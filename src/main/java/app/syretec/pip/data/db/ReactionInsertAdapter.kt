/*
 * Binds a ReactionEntity to a plain INSERT into reactions with no conflict clause, so a clashing
 * key makes SQLite raise an error.
 */
package app.syretec.pip.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class ReactionInsertAdapter internal constructor() : EntityInsertAdapter<ReactionEntity>() {
  override fun createQuery(): String =
      "INSERT INTO `reactions` (`msgId`,`uid`,`emoji`,`at`) VALUES (?,?,?,?)"

  /**
   * Bind positions are 1-based and follow the column order in createQuery.
   */
  override fun bind(statement: SQLiteStatement, entity: ReactionEntity) {
    statement.bindText(1, entity.msgId)
    statement.bindText(2, entity.uid)
    statement.bindText(3, entity.emoji)
    statement.bindLong(4, entity.at)
  }
}
