package app.syretec.pip.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Lazy-list items for the chat list screen. */
@Suppress("unused")
object ChatListItems {
  // Bottom spacer item that keeps the last row clear of the navigation bar.
  internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
      Spacer(
      	modifier = Modifier.height(90.dp).navigationBarsPadding()
      )
    }
}
