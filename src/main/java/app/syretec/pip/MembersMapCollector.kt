/*
 * Collector that removes the current user's own entry, matched on graph.uid, from each contact
 * list before passing it on.
 */
package app.syretec.pip

import app.syretec.pip.data.db.ContactEntity
import app.syretec.pip.di.Graph

class MembersMapCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<List<ContactEntity>>,
    private val graph: Graph,
) : kotlinx.coroutines.flow.FlowCollector<List<ContactEntity>> {
    override suspend fun emit(value: List<ContactEntity>) {
        // graph.uid is read again on each emission.
        downstream.emit(value.filter { it.uid != graph.uid })
    }
}
