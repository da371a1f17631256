package app.syretec.pip.ui.screens

import app.syretec.pip.model.Conversation

/** Extra per-row actions. Defaults are no-ops. */
data class RowActions(
    val onPin: (Conversation, pin: Boolean) -> Unit = { _, _ -> },
    val onArchive: (Conversation, archive: Boolean) -> Unit = { _, _ -> },
)
