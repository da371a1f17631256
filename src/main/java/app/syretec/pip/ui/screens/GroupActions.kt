package app.syretec.pip.ui.screens

/**
 * Group controls: whether the user is an admin, the rename / add / remove / leave
 * callbacks, and whether the user is still a member.
 */
data class GroupActions(
  val isAdmin: Boolean = false,
  val stillIn: Boolean = true,
  val onRename: (String) -> Unit = {},
  val onAddPeople: () -> Unit = {},
  val onRemove: (String) -> Unit = {},
  val onLeave: () -> Unit = {},
)
