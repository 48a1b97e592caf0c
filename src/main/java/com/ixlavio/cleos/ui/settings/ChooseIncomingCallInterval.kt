/*
 * Exposes the view model's interval chooser as an (Int) -> Unit callback bound to vm.
 */
package com.ixlavio.cleos.ui.settings

fun chooseIncomingCallInterval(vm: SettingsViewModel): (Int) -> Unit = vm::chooseIncomingCallInterval
