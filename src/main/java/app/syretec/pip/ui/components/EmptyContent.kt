/*
 * Holds one shared no-op RowScope composable for callers that need empty row content.
 */
package app.syretec.pip.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Empty row content. */
internal object EmptyContent {
  val row: @Composable RowScope.() -> Unit = {}
}
