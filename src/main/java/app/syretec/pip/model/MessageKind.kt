/*
 * Lists the kinds a Message can take; its default is TEXT.
 */
package app.syretec.pip.model

enum class MessageKind { TEXT, VOICE, IMAGE, VIDEO, STICKER, GIF, SYSTEM }
