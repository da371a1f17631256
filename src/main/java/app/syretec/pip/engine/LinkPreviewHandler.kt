/*
 * Stub preview lookup that returns null for any text, so no preview is produced.
 */
package app.syretec.pip.engine

import app.syretec.pip.crypto.Wire

suspend fun linkPreviewHandler(text: String): Wire? {
    return null
}
