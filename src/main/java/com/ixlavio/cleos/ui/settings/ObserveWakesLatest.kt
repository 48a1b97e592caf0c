package com.ixlavio.cleos.ui.settings

/** 观察该 id 下最新的苏醒记录。 */
fun SettingsViewModel.wakes(companionId: Long) = c.db.wakes().observeLatest(companionId)
