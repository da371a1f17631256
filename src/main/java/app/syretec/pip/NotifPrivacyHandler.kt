/*
 * Binds vm.chooseNotifPrivacy as a NotifPrivacy callback tied to this view model.
 */
package app.syretec.pip

import app.syretec.pip.notif.NotifPrivacy

internal fun notifPrivacyHandler(vm: PipViewModel): (NotifPrivacy) -> Unit = vm::chooseNotifPrivacy
