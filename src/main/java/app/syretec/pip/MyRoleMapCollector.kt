/*
 * Collector that maps each conversation row to the current user's role in it.
 */
package app.syretec.pip

import app.syretec.pip.data.db.ConversationEntity

class MyRoleMapCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<String>,
) : kotlinx.coroutines.flow.FlowCollector<ConversationEntity?> {
    override suspend fun emit(value: ConversationEntity?) {
        // A null conversation falls back to "member".
        downstream.emit(value?.myRole ?: "member")
    }
}
