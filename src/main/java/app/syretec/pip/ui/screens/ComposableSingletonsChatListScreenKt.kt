package app.syretec.pip.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Singleton composable lambdas used by the chat list screen. */
@Suppress("unused")
object ComposableSingletonsChatListScreenKt {
  // Bottom spacer item that keeps the last row clear of the navigation bar.
  internal val lambda1079129537: @Composable LazyItemScope.() -> Unit = {
      Spacer(
      	modifier = Modifier.navigationBarsPadding().height(90.dp)
      )
    }
}
