package app.syretec.pip.net

/** Another user as the transport knows them. */
data class RemoteUser(val uid: String, val handle: String, val displayName: String, val supporter: Boolean = false)
