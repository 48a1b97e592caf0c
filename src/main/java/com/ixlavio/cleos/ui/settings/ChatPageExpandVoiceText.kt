/*
 * Exposes setExpandVoiceText as a (Boolean) -> Unit callback bound to this view model.
 */
package com.ixlavio.cleos.ui.settings

internal fun expandVoiceTextSetter(viewModel: SettingsViewModel): (Boolean) -> Unit = viewModel::setExpandVoiceText
