package com.ixlavio.cleos.ui.settings

/** 观察该 id 下的“稍后”项。 */
fun SettingsViewModel.later(companionId: Long) = c.db.later().observeFor(companionId)
