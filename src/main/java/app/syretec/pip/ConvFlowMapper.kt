/*
 * Turns conversation rows into UI conversations by looking up each row's peer contact, and for
 * groups its member contacts, in one index keyed by uid. The peer contact supplies the name,
 * identity-change flag and avatar.
 */
package app.syretec.pip

import app.syretec.pip.data.db.ContactEntity
import app.syretec.pip.data.db.ConvType
import app.syretec.pip.data.db.ConversationEntity
import app.syretec.pip.data.db.MemberEntity
import app.syretec.pip.di.Graph
import app.syretec.pip.model.Conversation
import app.syretec.pip.ui.avatar
import app.syretec.pip.ui.toUi

/** Map raw database rows to the UI [Conversation] model. Groups resolve member avatars. */
fun mapConversations(
    convs: List<ConversationEntity>,
    contacts: List<ContactEntity>,
    members: List<MemberEntity>,
    g: Graph,
): List<Conversation> {
    // Built once for all conversations; when a uid repeats, associateBy keeps the last contact.
    val byUid = contacts.associateBy { it.uid }
    return convs.map { c ->
        val peer = c.peerUid?.let { byUid[it] }
        val memberAvatars = if (c.type == ConvType.GROUP) {
            // Skips the local user, and drops members without a matching contact instead of
            // failing.
            members.filter { it.convId == c.id && it.uid != g.uid }
                .mapNotNull { byUid[it.uid]?.avatar() }
        } else emptyList()
        // With no peer contact the name list is empty and the identity flag is false.
        c.toUi(
            listOfNotNull(peer?.name),
            peer?.identityChanged == true,
            peer?.avatar(),
            memberAvatars,
        )
    }
}
