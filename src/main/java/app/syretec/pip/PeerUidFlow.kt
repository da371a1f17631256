/*
 * Turns a flow of optional conversations into a flow of peer uids, with null for each missing
 * conversation.
 */
package app.syretec.pip

import app.syretec.pip.data.db.ConversationEntity

class PeerUidFlow(private val flow: kotlinx.coroutines.flow.Flow<ConversationEntity?>) :
    kotlinx.coroutines.flow.Flow<String?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String?>) {
        flow.collect(PeerUidCollector(collector))
    }
}
