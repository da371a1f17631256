/*
 * The content kinds a MessageEntity can hold; TEXT is its default.
 */
package app.syretec.pip.data.db

enum class MsgKind { TEXT, VOICE, IMAGE, VIDEO, STICKER, GIF, SYSTEM }
