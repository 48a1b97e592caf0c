/*
 * Exposes setMessageColors as a (Boolean) -> Unit callback bound to this view model.
 */
package com.ixlavio.cleos.ui.settings

internal fun messageColorsSetter(viewModel: SettingsViewModel): (Boolean) -> Unit = viewModel::setMessageColors
