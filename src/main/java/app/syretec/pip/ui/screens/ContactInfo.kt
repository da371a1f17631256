package app.syretec.pip.ui.screens

/**
 * What a direct chat's info page shows about the contact.
 */
data class ContactInfo(
  val uid: String,
  val name: String,
  val handle: String,
  val verified: Boolean,
  val blocked: Boolean,
  val identityChanged: Boolean,
)
