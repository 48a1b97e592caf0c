/*
 * Derives one status label and optional subtitle for the active conversation from each combined
 * phase, streaming-reply and waiting snapshot, and passes both to the hub's overlay controller;
 * branches are checked in fixed priority and both values are null when none match.
 */
package com.ixlavio.cleos.companion

import com.ixlavio.cleos.ai.StreamingReply
import kotlinx.coroutines.flow.FlowCollector

internal class ChatStatusCollector(
    private val hub: CompanionControlHub,
) : FlowCollector<Triple<String?, Map<Long, StreamingReply>, Set<Long>>> {
    override suspend fun emit(value: Triple<String?, Map<Long, StreamingReply>, Set<Long>>) {
        val (phase, streaming, waiting) = value
        // activeConversationId() runs only when the cache is null; a null id leaves live null and
        // skips the waiting check.
        val convId = hub.cachedActiveConvId ?: hub.activeConversationId()
        val live = convId?.let { streaming[it] }
        // 看屏/看画面阶段：排在文本预览之后，但优先于流式回复的其他状态。
        val screenReadingPhase = phase == "\u6b63\u5728\u770b\u5c4f\u5e55" || phase == "\u6b63\u5728\u770b\u753b\u9762"
        // 未结束的流式回复文本：压缩空白后作为副标题预览
        val textPreview = live?.let { if (it.finished) null else it.text?.takeIf { t -> t.isNotBlank() }
            ?.replace(Regex("\\s+"), " ")?.trim() }
        val (label, sub) = when {
            textPreview != null -> "\u6b63\u5728\u8f93\u5165" to textPreview
            screenReadingPhase -> phase to null
            // Reached only when the unfinished reply's text is null or blank, since any other text
            // already became the preview.
            live != null && !live.finished -> {
                val activity = live.activity?.trim()?.takeIf { it.isNotEmpty() }
                when {
                    activity != null -> activity to null
                    live.thinking || live.awaitingThinking -> "\u601d\u8003\u4e2d" to null
                    else -> "\u6b63\u5728\u8f93\u5165" to null
                }
            }
            phase != null -> phase to null
            convId != null && waiting.contains(convId) -> "\u6b63\u5728\u8f93\u5165" to null
            else -> null to null
        }
        hub.overlayController.updateAiActivityStatus(label, sub)
    }
}
