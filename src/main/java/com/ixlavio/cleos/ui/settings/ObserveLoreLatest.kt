package com.ixlavio.cleos.ui.settings

/** 观察该 id 下的 lore 条目。 */
fun SettingsViewModel.lore(companionId: Long) = c.db.lore().observeFor(companionId)
