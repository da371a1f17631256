/*
 * Enumerates the delivery states a message can be in, including failure.
 */
package app.syretec.pip.data.db

enum class MsgStatus { SENDING, SENT, DELIVERED, READ, FAILED }
