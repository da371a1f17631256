/*
 * Forwards each conversation's hidden flag downstream, emitting false when the flow yields null.
 */
package app.syretec.pip

import app.syretec.pip.data.db.ConversationEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun Flow<ConversationEntity?>.collectHiddenFlag(downstream: FlowCollector<Boolean>) =
    collect(HiddenFlagCollector(downstream))
