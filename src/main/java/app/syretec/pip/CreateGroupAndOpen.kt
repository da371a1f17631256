/*
 * Creates a group, then clears busy and the picker whatever the result.
 */
package app.syretec.pip

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

internal suspend fun createGroupAndOpen(
    model: PipViewModel, nav: NavHostController, busy: MutableState<Boolean>
) {
    val id = model.createGroup(); busy.value = false; model.resetPicker()
    // A null id skips navigation; popUpTo keeps chats beneath the new chat.
    if (id != null) nav.navigate("chat/$id") { popUpTo("chats") }
}
