package app.syretec.pip.ui.screens

/**
 * A handle holds exactly one state at a time; values() keeps this order.
 */
enum class HandleStatus { IDLE, TOO_SHORT, CHECKING, TAKEN, AVAILABLE, ERROR }
