/*
 * Exposes setMessageSpacing as an (Int) -> Unit callback bound to this view model.
 */
package com.ixlavio.cleos.ui.settings

internal fun messageSpacingSetter(viewModel: SettingsViewModel): (Int) -> Unit = viewModel::setMessageSpacing
