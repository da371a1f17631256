/*
 * Adapts vm.chooseLinkPreviews into a (Boolean) -> Unit callback, passing the switch state
 * unchanged.
 */
package app.syretec.pip

internal class LinkPreviewsSwitch(private val vm: PipViewModel) : (Boolean) -> Unit {

    override fun invoke(on: Boolean) = vm.chooseLinkPreviews(on)
}
