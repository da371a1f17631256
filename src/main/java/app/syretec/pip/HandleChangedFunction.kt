/*
 * Wraps vm.onHandleChanged as a (String) -> Unit callback that passes the new handle straight
 * through.
 */
package app.syretec.pip

internal class HandleChangedFunction(private val vm: PipViewModel) : (String) -> Unit {

    override fun invoke(handle: String) = vm.onHandleChanged(handle)
}
