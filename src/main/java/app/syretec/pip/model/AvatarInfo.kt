package app.syretec.pip.model

// Avatar da conversa/contato: foto importada (path) ou emoji.
data class AvatarInfo(val key: String = "", val name: String = "", val path: String? = null, val emoji: String? = null)
