/*
 * Receives batches of incoming messages; the body is empty.
 */
package app.syretec.pip.engine

suspend fun onIncomingHandler(incoming: List<Incoming>) {
}
