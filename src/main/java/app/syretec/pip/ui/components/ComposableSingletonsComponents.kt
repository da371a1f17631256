package app.syretec.pip.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Empty row content shared by the components in Components.kt. */
internal object ComposableSingletonsComponents {
  /**
   * Stateless empty content, so every user can share this one instance.
   */
  val `lambda$-1417105552`: @Composable RowScope.() -> Unit = {}
}
