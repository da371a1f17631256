/*
 * Converts stored messages to UI messages. Sender names and avatars come from the contacts, and
 * graph.uid marks the current user.
 */
package app.syretec.pip

import app.syretec.pip.data.db.ContactEntity
import app.syretec.pip.data.db.MessageEntity
import app.syretec.pip.data.db.ReactionEntity
import app.syretec.pip.di.Graph
import app.syretec.pip.ui.avatar
import app.syretec.pip.ui.toUi

fun messagesToUi(
    graph: Graph,
    msgs: List<MessageEntity>,
    reacts: List<ReactionEntity>,
    contacts: List<ContactEntity>,
): List<app.syretec.pip.model.Message> {
    // Both lookups are keyed by uid. If two contacts share a uid, the last one wins.
    val names = contacts.associate { it.uid to it.name }
    val avatars = contacts.associate { it.uid to it.avatar() }
    // Each message gets the whole reaction list.
    return msgs.map { it.toUi(graph.uid, reacts, names, avatars) }
}
