/*
 * Exposes the view model's daily-maximum chooser as an (Int) -> Unit callback bound to vm.
 */
package com.ixlavio.cleos.ui.settings

fun chooseIncomingCallDailyMax(vm: SettingsViewModel): (Int) -> Unit = vm::chooseIncomingCallDailyMax
