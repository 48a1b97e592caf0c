/*
 * Builds a system prompt and a user message from the post text, the photo candidates and any news
 * item, then streams the model's reply into one buffer capped at 16000 characters. The whole reply
 * goes to FeedPhotoRules.choice with the same candidates and maximum. With a background request,
 * background.stream drives the stream; otherwise onRequest fires once before streaming directly.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.db.CompanionEntity
import kotlinx.coroutines.flow.Flow

/**
 * 让 TA 为自己这条朋友圈从候选照片里选图：把正文/候选/可选参考资讯喂给模型，
 * 解析逻辑全在 [FeedPhotoRules]。
 * 出网前先过 [allowed]；不再放行就抛 [FeedPhotoChanged]。
 */
internal suspend fun planPhotoChoice(
    s: AppSettings,
    ta: CompanionEntity,
    key: String,
    background: BackgroundRequest?,
    allowed: Allowed,
    onRequest: NotifyRequest,
    onRetry: LastResortRetry,
    content: String,
    source: FeedNewsItem?,
    candidates: List<PhotoCandidate>,
    maximum: Int,
    ai: FeedAi,
): FeedPhotoChoice {
    // Keeps the feed system prompt only up to its JSON output instruction and appends the photo
    // instruction for maximum. If that marker is absent, substringBefore keeps the whole prompt.
    val system = FeedAiRules.system(ta, s.feedInterests)
        .substringBefore("只输出 JSON：") + FeedPhotoRules.instruction(maximum)
    val userMsg = buildString {
        appendLine("待发表正文（数据）：$content")
        appendLine("候选照片（图库元数据）：${FeedPhotoRules.candidates(candidates)}")
        if (source != null) {
            appendLine("对应资讯（数据）：${source.title}")
            appendLine(source.summary)
        }
    }
    if (!allowed()) throw FeedPhotoChanged()
    val messages = listOf(
        ApiMessage("system", system),
        ApiMessage("user", userMsg),
    )
    // A local function, so each call builds a fresh stream from the same endpoint and messages.
    fun events(): Flow<ChatEvent> =
        ai.client.stream(ApiEndpoint(ta.apiBaseUrl, key, ta.apiModel), messages, thinking = ta.deepThinking)
    val response = StringBuilder()
    suspend fun collect(flow: Flow<ChatEvent>) = flow.collect {
        if (it is ChatEvent.Delta) {
            // For example, 15990 buffered characters plus a 20-character delta fail the check,
            // which throws IllegalStateException and ends collection.
            check(response.length + it.text.length <= 16000) { "TA 的配图选择过长" }
            response.append(it.text)
        }
    }
    if (background != null) collect(background.stream(::events, allowed, onRequest, onRetry))
    else { onRequest(); collect(events()) }
    return FeedPhotoRules.choice(response.toString(), candidates, maximum)
}
