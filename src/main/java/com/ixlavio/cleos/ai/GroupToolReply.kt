/*
 * Runs one chat reply as a loop of model rounds that may call tools, all under one timeout. Each
 * round collects events from `stream`, pushes the growing visible text through `onText`, and
 * reports progress through `onStage`. If a round ends with tool calls, each call is checked and
 * then either rejected, answered from an earlier record, or run through `execute`. Its result is
 * appended as a tool message so the next round sees it. Tool records and notices build up in one
 * GroupToolTrace, which is reported through `onTrace` after every change.
 */
package com.ixlavio.cleos.ai

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal object GroupToolReply {
    suspend fun reply(
        initial: List<ApiMessage>,
        offered: List<ToolSpec>,
        thinking: Boolean,
        stream: (List<ApiMessage>, List<ToolSpec>, Boolean) -> Flow<ChatEvent>,
        execute: suspend (ToolCall) -> ToolOutcome?,
        onTrace: suspend (GroupToolTrace) -> Unit = {},
        onStage: (GroupReplyStage) -> Unit = {},
        timeoutMillis: Long = GroupReplyEngine.REPLY_TIMEOUT_MS,
        hasPhotos: () -> Boolean = { false },
        imageNotice: String = "",
        hasSpeech: () -> Boolean = { false },
        literalAllowed: Boolean = false,
        onText: (String) -> Unit,
    ): String {
        // Preconditions checked before any streaming: a positive timeout, every offered tool name
        // listed in GroupToolRules.names, and no name offered twice. Breaking any of them throws
        // IllegalArgumentException.
        require(timeoutMillis > 0 && offered.all { it.name in GroupToolRules.names } &&
            offered.map { it.name }.distinct().size == offered.size)
        // Holds the whole text passed to onText so far, across all rounds. Each round renders its
        // answer after the snapshot taken in beforeRound.
        var shown = ""
        var trace = GroupToolTrace(notice = imageNotice.take(500))
        var current = initial
        var activeOffered = offered
        var activeThinking = thinking
        var iterations = 0
        // Ids of every call accepted for handling in this reply, whether it was rejected or
        // executed. Used to refuse an id repeated in a later round and to count calls against
        // MAX_CALLS.
        val calledIds = linkedSetOf<String>()
        fun show(prefix: String, body: String) {
            // Adds the blank-line separator only when both parts are non-empty. For example, "A"
            // and "B" give "A\n\nB", while "" and "B" give just "B".
            shown = prefix + (if (prefix.isNotEmpty() && body.isNotEmpty()) "\n\n" else "") + body
            onText(shown)
        }
        fun addNotice(note: String) {
            trace = trace.copy(
                notice = listOf(trace.notice, note).filter { it.isNotBlank() }.distinct().joinToString("\n").take(500)
            )
        }
        // A timeout makes this block yield null, which the elvis below turns into
        // GroupReplyTimeoutException. A normal result leaves only through
        // return@withTimeoutOrNull.
        return withTimeoutOrNull(timeoutMillis) {
            if (trace.notice.isNotBlank()) onTrace(trace)
            while (true) {
                currentCoroutineContext().ensureActive()
                onStage(GroupReplyStage.WAITING)
                // Each delta re-renders the full answer of this round after this snapshot, rather
                // than appending fragments to shown.
                val beforeRound = shown
                val answer = StringBuilder()
                val reasoning = StringBuilder()
                var calls: List<ToolCall> = emptyList()
                try {
                    stream(current, activeOffered, activeThinking).collect { event ->
                        currentCoroutineContext().ensureActive()
                        when (event) {
                            is ChatEvent.Delta -> {
                                val separator = if (beforeRound.isNotEmpty()) 2 else 0
                                // The 2 counts the "\n\n" that show will insert. For example,
                                // 10,000 chars before the round, a 5,990-char answer and a 10-char
                                // delta total 16,002, so the check fails with
                                // IllegalStateException.
                                check(beforeRound.length + answer.length + event.text.length + separator <= 16_000) {
                                    "这段回复太长了，请重试"
                                }
                                answer.append(event.text)
                                // The preview is recomputed from the whole accumulated answer on
                                // every delta, so text shown earlier in the round can still
                                // change.
                                val visible = WakeOutput.preview(answer.toString(), literalAllowed)
                                if (visible.isNotBlank()) onStage(GroupReplyStage.ANSWERING)
                                show(beforeRound, visible)
                            }
                            is ChatEvent.Reasoning -> {
                                // Only reasoning marked sendBack is kept for the assistant
                                // message. Any non-blank reasoning still moves the stage to
                                // THINKING while no answer text has arrived.
                                if (event.sendBack) {
                                    check(reasoning.length + event.text.length <= 16_000) {
                                        "这段思考太长了，请重试"
                                    }
                                    reasoning.append(event.text)
                                }
                                if (answer.isBlank() && event.text.isNotBlank()) {
                                    onStage(GroupReplyStage.THINKING)
                                }
                            }
                            is ChatEvent.ToolCalls -> {
                                // A second ToolCalls event in the same round fails the reply
                                // instead of merging the call lists.
                                check(calls.isEmpty()) { "工具调用重复返回，没有执行操作" }
                                calls = event.calls
                            }
                        }
                    }
                } catch (error: ChatException) {
                    // Degrade only while no part of this round was delivered.
                    val delivered = answer.isNotEmpty() || shown.isNotEmpty() ||
                        trace.records.isNotEmpty()
                    // Records from any earlier round count as delivered, so once a tool has been
                    // handled, a refused request is rethrown rather than degraded.
                    val fallback = if (delivered) null else ChatCompatibility.fallback(
                        error = error,
                        toolsOffered = activeOffered.isNotEmpty(),
                        photosOffered = current.any { it.images.isNotEmpty() },
                        thinking = activeThinking,
                    )
                    when (fallback) {
                        RequestFeature.Tools -> {
                            // From here on, every later round streams with no tools. Any call the
                            // model still makes is then rejected below because its name is no
                            // longer offered.
                            activeOffered = emptyList()
                            addNotice("本次接口拒绝了工具，改为文字回复；下一轮仍会尝试。")
                            // Only the first message gets the extra no-tools instruction appended
                            // to its content.
                            current = current.mapIndexed { index, message ->
                                if (index == 0) message.copy(content = message.content +
                                    "\n本次请求没有可用工具，只能文字交流，不得声称执行了查询或操作。") else message
                            }
                        }
                        RequestFeature.Images -> {
                            current = GroupVisionRules.withoutPixels(current)
                            addNotice("这位 TA 的接口本次不接受图片，已改用文字和来源说明；其他成员照常尝试看图。")
                        }
                        RequestFeature.Thinking -> {
                            activeThinking = false
                            addNotice("本次接口拒绝深度思考，改用普通模式回复。")
                        }
                        else -> throw error
                    }
                    onTrace(trace)
                    // Retries the round with the adjusted history and settings. beforeRound stays
                    // the same because nothing was delivered in the failed attempt.
                    continue
                }
                currentCoroutineContext().ensureActive()
                // A null result means there is nothing to show, and it is rendered as empty text.
                val text = WakeOutput.message(answer.toString(), false, literalAllowed)
                show(beforeRound, text.orEmpty())
                if (calls.isEmpty()) {
                    // A round without tool calls ends the reply. It must leave visible text unless
                    // hasPhotos or hasSpeech reports media produced earlier.
                    check(shown.isNotBlank() || hasPhotos() || hasSpeech()) {
                        if (text == null) "这次没有生成可显示的回复，请重试。"
                        else "TA 没有返回文字、图片或语音，请重试"
                    }
                    return@withTimeoutOrNull shown.trim()
                }
                // iterations counts finished tool rounds. Both limits are checked before any call
                // of this round runs, so going over the limit executes none of the calls.
                check(iterations < GroupToolRules.MAX_ROUNDS && calledIds.size + calls.size <= GroupToolRules.MAX_CALLS) {
                    "达到本轮工具次数上限，没有执行更多操作，可以重新提问"
                }
                check(calls.map(ToolCall::id).distinct().size == calls.size &&
                    calls.none { it.id in calledIds }) { "工具编号重复，没有重复执行操作" }
                // Each id must be 1 to 160 chars, and each name must be 1 to 120 letters, digits,
                // underscores or hyphens.
                check(calls.none { it.id.isBlank() || it.id.length > 160 ||
                    !Regex("[A-Za-z0-9_-]{1,120}").matches(it.name) }) {
                    "工具调用格式不完整，没有执行操作"
                }
                check(calls.none { it.arguments.length > GroupToolRules.MAX_ARGUMENTS }) { "工具参数太长，没有执行操作" }
                calledIds += calls.map(ToolCall::id)
                val toolMessages = mutableListOf<ApiMessage>()
                onStage(GroupReplyStage.TOOLS)
                calls.forEach { call ->
                    currentCoroutineContext().ensureActive()
                    // For send_voice, the text argument goes through the same output filter as the
                    // answer. A null result from the filter marks the call as blocked instead of
                    // being spoken.
                    val voiceArgs = if (call.name == "send_voice") ToolArgs.parse(call.arguments) else null
                    val voiceMode = voiceArgs?.let {
                        WakeOutput.message(ToolArgs.text(it, "text").orEmpty(), false, literalAllowed)
                    }
                    val blockedVoice = call.name == "send_voice" && voiceArgs != null && voiceMode == null
                    // A call is also rejected if its tool is not offered in this round, its
                    // arguments are too long, or its arguments fail to parse.
                    val invalid = blockedVoice || activeOffered.none { it.name == call.name } ||
                        call.arguments.length > GroupToolRules.MAX_ARGUMENTS || ToolArgs.parse(call.arguments) == null
                    var record = GroupToolRecord(
                        id = call.id, name = call.name, arguments = call.arguments.take(GroupToolRules.MAX_ARGUMENTS),
                        state = if (invalid) "rejected" else "running",
                        result = when {
                            blockedVoice -> "这段是保持安静的控制标记，没有发送消息或生成语音。要回复时请只发送给对方看的话。"
                            invalid -> "这项调用未开放或参数不合法，没有执行操作。"
                            else -> ""
                        },
                    )
                    // The record is added as running or rejected and reported before execution, so
                    // observers see the call while it is in progress.
                    trace = trace.copy(records = trace.records + record)
                    onTrace(trace)
                    // A rejected call is never executed; the model gets the rejection text as its result.
                    if (invalid) {
                        toolMessages += ApiMessage(
                            role = "tool",
                            content = record.result,
                            toolCallId = call.id,
                        )
                        return@forEach
                    }
                    currentCoroutineContext().ensureActive()
                    // For an allowed voice call, the filtered text replaces the text field, and
                    // all other arguments are kept.
                    val executionCall = if (voiceArgs != null && voiceMode != null) {
                        call.copy(arguments = JsonObject(
                            voiceArgs + ("text" to JsonPrimitive(voiceMode))).toString())
                    } else {
                        call
                    }
                    val outcome = try {
                        // A clock action this reply already took is answered from its record, not taken twice.
                        GroupDeviceActions.previous(executionCall, trace.records.dropLast(1)) ?: execute(executionCall)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        null
                    }
                    currentCoroutineContext().ensureActive()
                    // An outcome that carries a photo or an imageResult fails the whole reply
                    // instead of being recorded.
                    check(outcome?.photo == null && outcome?.imageResult == null) { "图片尚未保存，没有确认发送" }
                    val status = if (outcome == null) "failed" else "returned"
                    val result = outcome?.result
                        ?: "工具执行失败，没有取得结果；不能声称操作成功。"
                    record = record.copy(state = status,
                        result = GroupToolRules.clipped(result, GroupToolRules.MAX_RESULT),
                        note = outcome?.note.orEmpty().take(160))
                    // Replaces the last record, which is the running entry added for this call,
                    // with its final state.
                    trace = trace.copy(records = trace.records.dropLast(1) + record)
                    onTrace(trace)
                    toolMessages += ApiMessage(
                        role = "tool",
                        content = record.result,
                        toolCallId = call.id,
                    )
                }
                val reasoningText = reasoning.toString().takeIf(String::isNotEmpty)
                // The assistant turn carries this round's text, calls and kept reasoning. Tool
                // results follow it in call order, and together they form the history for the next
                // round.
                current = current + ApiMessage(
                    role = "assistant",
                    content = text.orEmpty(),
                    toolCalls = calls,
                    reasoning = reasoningText,
                ) + toolMessages
                iterations++
            }
            @Suppress("UNREACHABLE_CODE") null
        } ?: throw GroupReplyTimeoutException()
    }
}
