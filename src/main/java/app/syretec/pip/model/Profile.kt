/*
 * Holds a user's uid, handle and display name; supporter defaults to false.
 */
package app.syretec.pip.model

data class Profile(val uid: String, val handle: String, val displayName: String, val supporter: Boolean = false)
