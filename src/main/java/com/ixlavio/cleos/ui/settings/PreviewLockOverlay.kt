/*
 * Previews the lock overlay. It fetches the avatar file on IO, shows a 5-second overlay with a
 * no-op callback, then sets or clears the notice.
 */
package com.ixlavio.cleos.ui.settings

import com.ixlavio.cleos.companion.CompanionControlHub
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 预览锁屏遮罩（5 秒）；遮罩弹不出时提示原因，弹出成功则清空提示。
 */
internal suspend fun previewLockOverlay(
    hub: CompanionControlHub,
    labelName: String,
    model: SettingsViewModel,
    id: Long,
) {
    val avatarFile = withContext(Dispatchers.IO) {
        model.c.db.companions().get(id)?.avatar?.let { av ->
            model.c.images.file(av).takeIf { it.isFile }
        }
    }
    val ok = hub.overlayController.showLockOverlay(
        labelName,
        "测试效果：先放一会儿手机，长按底部胶囊 3 秒可随时解锁。",
        5,
        false,
        avatarFile,
        { },
    )
    // A false result stores a reason, and success resets the notice to null.
    model.companionNotice =
        if (!ok) "当前正在通话中或系统拒绝弹出遮罩。" else null
}
