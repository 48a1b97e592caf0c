/*
 * Exposes setMessageRichText as a (Boolean) -> Unit callback bound to this view model.
 */
package com.ixlavio.cleos.ui.settings

internal fun messageRichTextSetter(viewModel: SettingsViewModel): (Boolean) -> Unit = viewModel::setMessageRichText
