/*
 * Default handler for profile messages in MessageEngine; its body is empty.
 */
package app.syretec.pip.engine

import app.syretec.pip.crypto.Wire

suspend fun onProfileHandler(from: String, wire: Wire) {
}
