/*
 * Runs one overlay send while showing its phases in the overlay. It marks the phase, makes the
 * active conversation current, captures screen context when the mode asks for it, sends the
 * message and refreshes overlay state. The finally block clears the phase on every exit, including
 * the early return when no conversation is active.
 */
package com.ixlavio.cleos.companion

import android.os.SystemClock
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull

/**
 * 悬浮窗用户发言：切换到当前会话，按 [mode] 捕获屏幕上下文，
 * 经 onSendFromOverlay 发送后刷新悬浮窗状态；结束时清除本地阶段。
 */
internal suspend fun CompanionControlHub.overlayUserSend(
    mode: CoBrowseAttachMode,
    text: String,
) {
    val hasScan = mode != CoBrowseAttachMode.NONE
    localOverlayPhase.value = if (hasScan) "正在看屏幕" else "正在输入"
    if (hasScan) overlayController.updateAiActivityStatus("正在看屏幕", null)
    val scanStartMs = SystemClock.uptimeMillis()
    try {
        val convId = activeConversationId() ?: return
        // Writes the current conversation only when the stored one differs.
        if (settings.currentConversation.firstOrNull() != convId) {
            settings.setCurrentConversation(convId)
        }
        val s = settings.current()
        val (taName, avatarFile) = activeTaInfo()
        val screenCtx = when (mode) {
            CoBrowseAttachMode.NONE -> null
            CoBrowseAttachMode.UI_TREE ->
                captureSmartOverlayContext(s, taName, avatarFile, text)
            CoBrowseAttachMode.SCREENSHOT ->
                captureVisualOrTreeFallback(s, taName, avatarFile, text)
        }
        onSendFromOverlay(convId, text, screenCtx)
        refreshOverlayStateInternal(s)
        // 「正在看屏幕」自开始起至少保持 700ms
        if (hasScan && screenCtx != null) {
            // For example, a capture that took 300ms leaves 400ms to wait, and one that took 700ms
            // or more waits nothing.
            val remain = 700L - (SystemClock.uptimeMillis() - scanStartMs)
            if (remain > 0) delay(remain)
        }
        // 切换为「正在输入」并短暂保持
        localOverlayPhase.value = "正在输入"
        delay(450L)
    } finally {
        localOverlayPhase.value = null
    }
}
