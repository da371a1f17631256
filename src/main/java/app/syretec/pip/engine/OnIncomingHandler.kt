package app.syretec.pip.engine

suspend fun onIncomingHandler(list: List<Incoming>) {
}
