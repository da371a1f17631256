package app.syretec.pip.ui.screens

/**
 * As a data class, equality compares all six fields, including the flags.
 */
data class ContactInfo(
  val uid: String,
  val name: String,
  val handle: String,
  val verified: Boolean,
  val blocked: Boolean,
  val identityChanged: Boolean,
)
