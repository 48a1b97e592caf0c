/*
 * Imports picked photos into an owner's album while driving Compose state: the importing flag and
 * progress text are set up front and cleared in finally, and the summary notice is written after
 * the loop.
 */
package com.ixlavio.cleos.ui.phone

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer
import java.util.concurrent.CancellationException

/**
 * 把 [uris] 中最多 [remaining] 张逐张添入 [targetOwner] 的相册，导入期间在 [importingProgress] 显示进度。
 *
 *   - 单张失败只计数，结束后在 [notice] 汇总提示；
 *   - [CancellationException] 原样上抛，整个导入终止；
 *   - 给对方相册加图时另记一条对方动态。
 */
internal suspend fun importPhotos(
    uris: List<Uri>,
    remaining: Int,
    isMyPhone: Boolean,
    targetOwner: Long,
    c: AppContainer,
    ownerName: String,
    importing: MutableState<Boolean>,
    importingProgress: MutableState<String>,
    ownerCreatedAt: Long,
    revision: Long,
    notice: MutableState<String>,
) {
    importing.value = true
    importingProgress.value = ""
    var added = 0
    var failed = 0
    val batch = uris.take(remaining)
    // Uris past the quota are never attempted but still counted, e.g. 60 uris with remaining 50
    // gives a batch of 50 and overflow 10.
    val overflow = (uris.size - batch.size).coerceAtLeast(0)
    try {
        batch.forEachIndexed { i, uri ->
            importingProgress.value = "${i + 1}/${batch.size}"
            try {
                c.worldAlbum.add(targetOwner, ownerCreatedAt, revision, uri)
                added++
            } catch (e: CancellationException) {
                // 取消原样上抛，不再继续导入
                throw e
            } catch (e: Exception) {
                failed++
            }
        }
        // Written only when the loop completes; cancellation skips it and leaves the previous
        // notice.
        notice.value = when {
            added > 0 && failed == 0 && overflow == 0 -> if (added == 1) "已添入 1 张照片。" else "已添入 $added 张照片。"
            // Failures and overflow share one count, e.g. 3 failed plus 10 overflow reads as 13.
            added > 0 -> "已添入 $added 张照片（另有 ${failed + overflow} 张未能添入，相册最多 50 张）。"
            else -> "照片未添加，相册可能已满（最多 50 张）或文件无法读取。"
        }
        if (added > 0 && !isMyPhone && targetOwner > 0L) {
            val myUser = c.settings.current().userName.trim().ifEmpty { "对方" }
            c.worldActivity.recordPublic(0L, myUser, "phone_album_add", "在${ownerName}的手机相册添加了${added}张照片")
        }
    } finally {
        // Runs even on cancellation, so the importing flag is always reset.
        importing.value = false
        importingProgress.value = ""
    }
}
