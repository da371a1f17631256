/*
 * Shows err as a long toast, then sets vm.mediaError to null so the same error is not shown again.
 */
package app.syretec.pip

import android.content.Context
import android.widget.Toast

internal suspend fun showMediaError(context: Context, err: String, vm: PipViewModel) {
    Toast.makeText(context, err, Toast.LENGTH_LONG).show()
    vm.mediaError = null
}
