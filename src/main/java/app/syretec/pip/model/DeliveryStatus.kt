/*
 * Enumerates the possible delivery states of a sent message.
 */
package app.syretec.pip.model

enum class DeliveryStatus { SENDING, SENT, DELIVERED, READ, FAILED }
