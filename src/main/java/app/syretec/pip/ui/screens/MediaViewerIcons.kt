/*
 * Provides two stored composable lambdas that draw white Material icons with spoken descriptions,
 * ready to pass as button content.
 */
package app.syretec.pip.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.BookmarkAdd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The media viewer's top-bar icons, used as IconButton content. */
object MediaViewerIcons {
  /**
   * Stored once on the object, so every caller shares the same lambda instance.
   */
  internal val closeIcon: @Composable () -> Unit = {
      Icon(
      	imageVector = Icons.Filled.Close,
      	contentDescription = "Close",
      	tint = Color.White
      )
    }

  /**
   * Its content description is what screen readers announce for this action.
   */
  internal val saveStickerIcon: @Composable () -> Unit = {
      Icon(
      	imageVector = Icons.Outlined.BookmarkAdd,
      	contentDescription = "Save sticker",
      	tint = Color.White
      )
    }
}
