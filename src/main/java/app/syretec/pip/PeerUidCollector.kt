package app.syretec.pip

import app.syretec.pip.data.db.ConversationEntity

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards the peer uid of each conversation to [collector], or null when there is no conversation.
 * Used by [PeerUidFlow].
 */
class PeerUidCollector(private val collector: FlowCollector<String?>) : FlowCollector<ConversationEntity?> {
    /**
     * A null conversation is forwarded as null rather than skipped, so collectors see it
     * disappear.
     */
    override suspend fun emit(value: ConversationEntity?) {
        collector.emit(value?.peerUid)
    }
}
