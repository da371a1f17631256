/*
 * Builds a flow that emits one UI message for an id, or null when no stored message has that id.
 */
package app.syretec.pip

import app.syretec.pip.di.Graph
import app.syretec.pip.model.Message
import app.syretec.pip.ui.toUi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

internal fun messageFlow(graph: Graph, msgId: String): Flow<Message?> = flow {
    val entity = graph.db.messages().get(msgId)
    // first() takes the contacts as they are now, so a later name change does not emit a new
    // value.
    val name = graph.db.contacts().observeAll().first().associate { it.uid to it.name }
    if (entity == null) {
        emit(null)
    } else {
        emit(entity.toUi(graph.uid, graph.db.messages().reactions(msgId), name))
    }
}
