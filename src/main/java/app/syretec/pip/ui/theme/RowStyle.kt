package app.syretec.pip.ui.theme

/** How list rows are drawn. */
enum class RowStyle { PLAIN, DASHED, CARD, GLASS, RULE }
