/*
 * Wraps a flow of contact lists so that collectors receive each list without the current user's
 * entry.
 */
package app.syretec.pip

import app.syretec.pip.data.db.ContactEntity
import app.syretec.pip.di.Graph
import kotlinx.coroutines.flow.Flow

class MembersMapFlow(
    private val upstream: Flow<List<ContactEntity>>,
    private val graph: Graph,
) : Flow<List<ContactEntity>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<ContactEntity>>) {
        // Each collect call builds its own MembersMapCollector, so separate collections share no
        // state.
        upstream.collect(MembersMapCollector(collector, graph))
    }
}
