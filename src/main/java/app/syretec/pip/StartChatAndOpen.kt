/*
 * Starts a chat with the remote user; a non-null id opens it, popping back to chats.
 */
package app.syretec.pip

import androidx.navigation.NavHostController
import app.syretec.pip.net.RemoteUser

internal suspend fun startChatAndOpen(
    vm: PipViewModel, user: RemoteUser, nav: NavHostController
) { val id = vm.startChat(user); if (id != null) nav.navigate("chat/$id") { popUpTo("chats") } }
