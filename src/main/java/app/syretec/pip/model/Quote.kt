/*
 * Refers to a quoted message by id and carries its sender name and text.
 */
package app.syretec.pip.model

data class Quote(val messageId: String, val senderName: String, val text: String)
