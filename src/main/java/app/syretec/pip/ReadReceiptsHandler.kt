package app.syretec.pip

/**
 * Bound to this vm; the Boolean goes straight to chooseReadReceipts.
 */
private fun readReceiptsHandler(vm: PipViewModel): (Boolean) -> Unit = vm::chooseReadReceipts
