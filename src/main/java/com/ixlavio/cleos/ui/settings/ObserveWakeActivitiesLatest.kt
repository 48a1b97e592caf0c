package com.ixlavio.cleos.ui.settings

/** 观察某次苏醒下的活动记录。 */
fun SettingsViewModel.wakeActivities(wakeId: Long) = c.db.wakeActivities().observe(wakeId)
