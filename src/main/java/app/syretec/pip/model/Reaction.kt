/*
 * Holds one emoji in Message.reactions, with its count and whether it is mine.
 */
package app.syretec.pip.model

data class Reaction(val emoji: String, val count: Int, val mine: Boolean)
