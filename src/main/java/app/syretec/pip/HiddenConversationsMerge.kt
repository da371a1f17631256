/*
 * Turns stored conversation rows into UI conversations, giving each its peer's contact name when
 * one is known.
 */
package app.syretec.pip

import app.syretec.pip.data.db.ContactEntity
import app.syretec.pip.data.db.ConversationEntity
import app.syretec.pip.model.Conversation
import app.syretec.pip.ui.toUi

internal fun mergeHiddenConversations(
    convs: List<ConversationEntity>,
    contacts: List<ContactEntity>,
): List<Conversation> {
    val peerByUid = contacts.associateBy { it.uid }
    return convs.map { row ->
        val peerName = row.peerUid?.let { peerByUid[it]?.name }
        row.toUi(listOfNotNull(peerName))
    }
}
