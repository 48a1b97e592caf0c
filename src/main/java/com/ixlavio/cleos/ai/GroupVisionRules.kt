/*
 * Chooses which stored group-chat images may go to a model, labels them by position and strips
 * them when the endpoint refuses images. selected keeps at most MAX_IMAGES distinct files for one
 * group, returned per message id in history order. label turns chosen file names into positions
 * within one message's picture list. withoutPixels works on ApiMessage lists alone and does not
 * use the other two.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.MessageImage
import com.ixlavio.cleos.data.MessageImages
import com.ixlavio.cleos.data.db.GroupMessageEntity

object GroupVisionRules {
    const val MAX_IMAGES = 3

    const val NO_PIXELS = "[本群图片：本次没有提供画面，只有文字及来源说明，不要推断图片细节。]"

    private val attached = Regex(
        "\\[本群附图：[^\\]]*\\]"
    )

    fun selected(
        groupId: Long,
        history: List<GroupMessageEntity>,
        userMessageId: Long? = null
    ): Map<Long, List<String>> {
        // Builds (message id, file) pairs in history order; only sent user messages and assistant
        // messages whose image data passes validation contribute.
        val candidates = history.asSequence()
            .filter { it.groupId == groupId }
            .flatMap { message ->
                val usable = when (message.role) {
                    "user" ->
                        message.status == "sent" &&
                            GroupUploadRules.valid(message.images, groupId)
                    "assistant" -> GroupPhotoRules.valid(message.images)
                    else -> false
                }
                if (!usable) {
                    emptySequence()
                } else {
                    MessageImages.decode(message.images).asSequence()
                        .map { message.id to it.file }
                }
            }
            .toList()
        // Images of the current user message come first, then the newest ones, one per file.
        val keep = candidates
            .filter { userMessageId != null && it.first == userMessageId }
            .plus(candidates.asReversed())
            .distinctBy { it.second }
            .take(MAX_IMAGES)
            .toSet()
        // Filtering candidates again restores history order, and a file repeated under another
        // message id drops out because only its first pair is in keep.
        return candidates
            .filter { it in keep }
            .groupBy({ it.first }, { it.second })
    }

    fun label(pictures: List<MessageImage>, files: List<String>): String {
        // Numbers are 1-based and unknown names are skipped: files x, z in pictures x, y, z give 1
        // and 3.
        val numbers = files.mapNotNull { name ->
            pictures.indexOfFirst { it.file == name }
                .takeIf { it >= 0 }
                ?.plus(1)
        }
        return "[本群附图：本次提供这条消息的第 ${numbers.joinToString("、")} 张图片画面。]"
    }

    /**
     * Every message loses its images, but the marker text is replaced only where images were
     * present.
     */
    fun withoutPixels(messages: List<ApiMessage>): List<ApiMessage> =
        messages.mapIndexed { index, message ->
            message.copy(
                content = buildString {
                    append(
                        if (message.images.isNotEmpty()) {
                            attached.replace(message.content, NO_PIXELS)
                        } else {
                            message.content
                        }
                    )
                    // The fixed notice goes only on the first message.
                    if (index == 0) {
                        append(
                            "\n当前接口明确拒绝图片，本次实际没有图像输入；只依据文字和来源说明回复，不假装看过画面。"
                        )
                    }
                },
                images = emptyList()
            )
        }
}
