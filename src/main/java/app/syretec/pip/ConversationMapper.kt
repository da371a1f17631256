/*
 * Builds the UI model for the single open conversation from its row and member contacts, returning
 * null when there is no row.
 */
package app.syretec.pip

import app.syretec.pip.data.db.ConvType
import app.syretec.pip.data.db.ContactEntity
import app.syretec.pip.data.db.ConversationEntity
import app.syretec.pip.di.Graph
import app.syretec.pip.model.AvatarInfo
import app.syretec.pip.model.Conversation
import app.syretec.pip.ui.avatar
import app.syretec.pip.ui.toUi

/** The open conversation as a UI [Conversation] (member names, identity change, avatars). */
fun conversationFor(c: ConversationEntity?, members: List<ContactEntity>, g: Graph): Conversation? =
    c?.let { conv ->
        val others = members.filter { it.uid != g.uid }
        val memberNames = others.map { it.name }
        // Checks every member including the local user, unlike the name list, so the local user's
        // own change also sets the flag.
        val changed = members.any { it.identityChanged }
        // Null when the peer's contact is missing from members.
        val peerAvatar = conv.peerUid?.let { peerUid -> members.firstOrNull { it.uid == peerUid }?.avatar() }
        // Only groups get member avatars: one per non-local member, in list order.
        val memberAvatars: List<AvatarInfo> =
            if (conv.type == ConvType.GROUP) others.map { it.avatar() } else emptyList()
        conv.toUi(memberNames, changed, peerAvatar, memberAvatars)
    }
