/*
 * Flow of the current user's role. It is derived from a flow of a conversation that may be absent.
 */
package app.syretec.pip

import app.syretec.pip.data.db.ConversationEntity
import kotlinx.coroutines.flow.Flow

class MyRoleMapFlow(
    private val upstream: Flow<ConversationEntity?>,
) : Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        // Every collection wraps the caller's collector in a new MyRoleMapCollector.
        upstream.collect(MyRoleMapCollector(collector))
    }
}
