/*
 * Previews the top island. It loads the companion's avatar file on the IO dispatcher, shows a
 * 4-second eye pulse with that avatar, then writes a notice to the model.
 */
package com.ixlavio.cleos.ui.settings

import com.ixlavio.cleos.companion.AstraAccessibilityService
import com.ixlavio.cleos.companion.DynamicIslandOverlayController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 预览置顶灵动岛：在 IO 线程取伴侣头像，弹出眼睛脉冲，并给出提示。
 */
internal suspend fun previewDesktopIsland(
    overlay: DynamicIslandOverlayController,
    labelName: String,
    model: SettingsViewModel,
    id: Long,
) {
    // This is null when the companion, its avatar, or a regular file at that path is missing.
    val avatarFile = withContext(Dispatchers.IO) {
        model.c.db.companions().get(id)?.avatar?.let { av ->
            model.c.images.file(av).takeIf { it.isFile }
        }
    }
    overlay.showEyePulse(
        "刚看了一眼你的屏幕",
        false,
        labelName,
        4_000L,
        true,
        avatarFile,
    )
    // The hint is appended only when getInstance() returns null.
    val needAccTip = if (AstraAccessibilityService.getInstance() == null) {
        "（开启无障碍后可稳定压过网易云流体云）"
    } else {
        ""
    }
    model.companionNotice =
        "已在屏幕最顶部展示置顶灵动岛$needAccTip，点击展开白色液态玻璃轻聊框。"
}
