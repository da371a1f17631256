package app.syretec.pip.engine

import app.syretec.pip.crypto.Wire

suspend fun linkPreviewHandler(s: String): Wire? {
    return null
}
