package app.syretec.pip.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only uid is unique. Two rows may share a handle, so byHandle returns whichever one it finds
 * first.
 */
@Entity(tableName = "contacts")
data class ContactEntity(
    @PrimaryKey val uid: String,        // remote user id
    val handle: String,                  // user handle
    val name: String,
    val identityKey: String? = null,     // pinned identity pubkey (TOFU)
    val verified: Boolean = false,
    val blocked: Boolean = false,
    val identityChanged: Boolean = false, // set when the pinned identity key changed
    val avatarPath: String? = null,      // local path to a cached avatar
    val avatarEmoji: String? = null,     // locally-assigned emoji
)
