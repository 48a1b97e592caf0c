/*
 * Saves a tool outcome's gallery photo as message image attachments for a group chat, commits
 * them, and returns the outcome with the photo cleared and its text rewritten.
 * PhotoDelivery.deliver produces the images through the save callback, and each created file is
 * recorded so that remove can delete it whenever commit did not happen.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.MessageImage
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * 群聊里的图库照片交付：把照片复制成独立的消息图片附件并提交。
 */
internal object GroupPhotoDelivery {
    suspend fun deliver(
        outcome: ToolOutcome,
        budget: Int,
        save: suspend (bytes: ByteArray, mime: String) -> MessageImage,
        commit: suspend (List<MessageImage>) -> Unit,
        remove: (List<String>) -> Unit,
    ): ToolOutcome {
        val photo = outcome.photo ?: return outcome
        // The caller's context is captured here so that checks made inside NonCancellable blocks
        // still see the caller's cancellation.
        val caller = currentCoroutineContext()
        val created = mutableListOf<String>()
        var committed = false
        val delivered = try {
            // 取消本轮时不再创建本地图片附件。
            caller.ensureActive()
            // 复制在调用方取消后仍要跑完，并记下创建的文件以便清理。
            val delivery = PhotoDelivery.deliver(photo, budget) { image, mime ->
                withContext(NonCancellable) {
                    // Running save under NonCancellable stops a write that has started from being
                    // abandoned before its file is recorded.
                    save(image, mime).also { created += it.file }
                }
            }
            // 复制回来但没来得及 commit 前被取消时，不能当作“已发出去”。
            caller.ensureActive()
            if (delivery.images.isNotEmpty()) {
                // 提交不可被取消打断；开始提交前仍检查调用方是否已取消。
                withContext(NonCancellable) {
                    caller.ensureActive()
                    commit(delivery.images)
                    // This flag is set only after commit returns, so a commit that throws still
                    // leads to cleanup.
                    committed = true
                }
            }
            // 群聊里改写结果文字，并按是否已提交给出显示文字。
            caller.ensureActive()
            outcome.copy(
                result = delivery.result(outcome.result)
                    .replace("已在聊天中展示", "已在本群展示"),
                displayText = if (committed) "发出了 1 张图库照片" else "这张图片没有发出",
                photo = null,
                imageResult = null,
            )
        } catch (e: Throwable) {
            // 失败时若尚未提交，删除已创建的附件。
            if (!committed) {
                withContext(NonCancellable) { remove(created) }
            }
            throw e
        }
        if (!committed) {
            // 未提交时删除已创建的附件。
            withContext(NonCancellable) { remove(created) }
        }
        return delivered
    }
}
