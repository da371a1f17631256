/*
 * Turns conversation values into Boolean hidden flags and emits them to another collector.
 */
package app.syretec.pip

import app.syretec.pip.data.db.ConversationEntity
import kotlinx.coroutines.flow.FlowCollector

internal class HiddenFlagCollector(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<ConversationEntity?> {

    override suspend fun emit(value: ConversationEntity?) {
        // A null conversation counts as not hidden, so every emit sends downstream a Boolean.
        downstream.emit(value?.hidden ?: false)
    }
}
