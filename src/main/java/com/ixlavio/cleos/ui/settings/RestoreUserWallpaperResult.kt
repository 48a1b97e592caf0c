package com.ixlavio.cleos.ui.settings

/** 恢复用户原来的壁纸，返回结果说明。 */
internal suspend fun restoreUserWallpaperResult(
    model: SettingsViewModel,
): String = model.c.companionHub.deviceController.restoreWallpaper()
