package app.syretec.pip

import app.syretec.pip.data.db.ContactEntity

/**
 * Maps the typing uids to display names from [contacts]; a uid without a known contact name
 * shows as "Someone".
 */
internal fun typingNames(uids: Set<String>, contacts: List<ContactEntity>): Set<String> =
    uids.map { uid -> contacts.firstOrNull { it.uid == uid }?.name ?: "Someone" }.toSet()
