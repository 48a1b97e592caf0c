package com.ixlavio.cleos.ui.settings

/** 观察该 id 下最新的苏醒记录。 */
fun SettingsViewModel.wakes(domId: Long) = c.db.wakes().observeLatest(domId)
