package app.syretec.pip.ui.screens

/** One intro page: a headline and the text under it. */
data class Slide(val title: String, val body: String)
