package app.syretec.pip

import androidx.navigation.NavHostController
import app.syretec.pip.net.RemoteUser

/**
 * If startChat returns null nothing navigates; otherwise the chat sits directly above chats.
 */
internal suspend fun startChatAndOpen(
    vm: PipViewModel, user: RemoteUser, nav: NavHostController
) { val s = vm.startChat(user); if (s != null) nav.navigate("chat/$s") { popUpTo("chats") } }
