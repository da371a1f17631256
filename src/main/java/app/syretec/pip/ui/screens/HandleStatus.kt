package app.syretec.pip.ui.screens

/**
 * How the check of a typed handle stands.
 */
enum class HandleStatus { IDLE, TOO_SHORT, CHECKING, TAKEN, AVAILABLE, ERROR }
