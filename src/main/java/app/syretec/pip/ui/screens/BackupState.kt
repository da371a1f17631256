/*
 * Holds a backup screen's state as one immutable value; every field has a default, so
 * BackupState() is the starting state.
 */
package app.syretec.pip.ui.screens

data class BackupState(
    val phrase: List<String>? = null,
    val phraseConfirmed: Boolean = false,
    val lastBackupAt: Long = 0L,
    val remote: String? = null,
    val autoBackup: Boolean = false,
    val busy: String? = null,
    val message: String? = null,
)
