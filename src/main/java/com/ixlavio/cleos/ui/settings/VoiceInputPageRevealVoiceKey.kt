/*
 * Returns a bound suspend reference to revealVoiceKey, which yields a String when invoked.
 */
package com.ixlavio.cleos.ui.settings

internal fun revealVoiceKeyRef(viewModel: SettingsViewModel): suspend () -> String = viewModel::revealVoiceKey
