package com.ixlavio.cleos.ui.settings

/** 观察某个服务商是否已存有密钥。 */
fun SettingsViewModel.observeHasKey(provider: String) = c.secrets.hasKey(provider)
