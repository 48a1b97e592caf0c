package com.ixlavio.cleos.ai

import com.ixlavio.cleos.ai.McpImages.Delivery
import com.ixlavio.cleos.data.MessageImage
import com.ixlavio.cleos.data.PhotoCredit
import java.util.concurrent.CancellationException

/** Deliver one photo as an in-chat image.
 *
 *  The returned result describes the photo and its credits in the agent's words. Library and
 *  licence come from the photo's record. [save] persists the photo's bytes and answers the
 *  stored image. */
internal object PhotoDelivery {
    suspend fun deliver(
        photo: DownloadedPhoto,
        budget: Int,
        save: suspend (bytes: ByteArray, mime: String) -> MessageImage,
    ): McpImages.Delivery {
        // At zero or below, save is never called, and the reply carries no images and imagesDelta
        // 1, the same as a failed save.
        if (budget <= 0) {
            return McpImages.Delivery(
                images = emptyList(), failures = 1,
                receipt = "本次图片数量已达上限，这张照片没有发出。",
            )
        }
        return try {
            // Library and credit from the photo record replace whatever save set, and the preview
            // note travels inside the credit.
            val image = save(photo.bytes, photo.mime).copy(
                source = photo.candidate.library.title,
                credit = photo.candidate.credit.copy(previewNote = photo.previewNote),
            )
            val credit = photo.candidate.credit
            McpImages.Delivery(
                images = listOf(image),
                failures = 0,
                receipt = "Astra 已在聊天中展示 1 张图库照片。来自 ${photo.candidate.library.title}，" +
                    "作者：${credit.creator}，许可：${credit.license}。" +
                    (photo.previewNote ?: "") +
                    "这不是你拍摄或生成的照片；元数据不代表你看过画面，不要猜图片细节。",
            )
        } catch (e: CancellationException) {
            // Rethrown so that a cancelled save is not reported as an unsaved photo.
            throw e
        } catch (e: Exception) {
            // The photo could not be saved or shown: say so in words (the agent must not claim
            // a send) instead of failing the turn.
            McpImages.Delivery(
                images = emptyList(), failures = 1,
                receipt = "照片无法保存或显示，没有发出图片，不要说已发送。",
            )
        }
    }
}
