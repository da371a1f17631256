/*
 * Adapts vm.chooseHaptics into a (Boolean) -> Unit callback, passing the switch state unchanged.
 */
package app.syretec.pip

internal class HapticsSwitch(private val vm: PipViewModel) : (Boolean) -> Unit {

    override fun invoke(on: Boolean) = vm.chooseHaptics(on)
}
