/*
 * Turns streamed chat frames in the OpenAI-compatible JSON shape into chat events and accumulates
 * tool calls and usage across frames. Each feed call parses one data frame, records its structure
 * for diagnostics, throws on an error field, keeps the latest usage, and emits reasoning and
 * content events, with content passed through the ThinkSplitter. Tool-call fragments are merged
 * into slots kept in ascending index order. Once the stream ends, finish flushes the splitter, and
 * then toolCalls builds the final list. Nothing resets this state, so each stream needs its own
 * instance.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.MessageUsages
import com.ixlavio.cleos.data.UsageStep
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * 解析 OpenAI 兼容的流式 SSE chunk：
 *   - 文本：`delta.content`，经由 ThinkSplitter 切掉 `<think>` 块后返回
 *   - 工具：`delta.tool_calls[]`，按 `index` 累积 arguments JSON 片段
 *
 * 同时抓 usage 帧（`usage` 字段非空时记下）。
 *
 * 用法：每收到一个 SSE data，调 [feed]；解析不出的帧记入结构诊断并跳过；流结束后调
 * [finish] 收尾，再用 [toolCalls] / [usage] 取最终结果。
 */
class StreamParser {
    private val json = Json { ignoreUnknownKeys = true }

    // index → (id, name, arguments)
    private val calls = sortedMapOf<Int, Pending>()
    /**
     * Whenever MessageUsages.parse returns non-null for a frame, it replaces the stored value, so
     * the last such frame wins.
     */
    var usage: UsageStep? = null
        private set
    private val think = ThinkSplitter()

    /** 流的结构诊断。 */
    private val structure = StreamStructure()

    /** 流结构诊断一览。 */
    fun diagnostic(): String = structure.diagnostic(calls.size)

    /**
     * 喂入一段 SSE data。返回解析出的正文/思维链 delta 事件（正文已过 ThinkSplitter），
     * 工具分片与 usage 会累积到内部状态，[toolCalls] / [usage] 流结束后取。
     */
    fun feed(data: String): List<ChatEvent> {
        // jsonObject also throws for arrays and primitives, so any non-object frame counts as an
        // invalid chunk too.
        val obj = try {
            json.parseToJsonElement(data).jsonObject
        } catch (_: Throwable) {
            // 非法 JSON：记入诊断，本帧跳过
            structure.invalidChunk()
            return emptyList()
        }

        // 记录本帧结构，供诊断
        structure.record(obj)

        // 错误事件：直接抛出
        obj["error"]?.let { e -> throw ChatException("服务端报错：${errorText(e)}") }

        // Usage is read before choices, so usage-only frames with empty or missing choices are
        // still captured.
        MessageUsages.parse(obj["usage"])?.let { usage = it }

        // Only the first choice is read. A frame without choices yields no events.
        val choice = obj["choices"]?.jsonArray?.firstOrNull()?.jsonObject ?: return emptyList()
        // SSE 增量在 delta 里；只给整段 message 的也一并读
        val delta = (choice["delta"] ?: choice["message"]) as? JsonObject ?: return emptyList()

        val events = ArrayList<ChatEvent>(2)

        // ── 思维链字段：先看 reasoning_content，否则依次取 reasoning、thinking、
        //   reasoning_text、thought 中第一个非空的。content 无论如何都另经 ThinkSplitter 切分
        val reasoning = feedText(delta, "reasoning_content")
        if (reasoning != null) {
            events += ChatEvent.Reasoning(reasoning)
        } else {
            // Empty strings count as absent. For example, {"reasoning":"","thinking":"x"} falls
            // through to thinking and emits "x".
            val reasoningDelta = feedText(delta, "reasoning")
                ?: feedText(delta, "thinking")
                ?: feedText(delta, "reasoning_text")
                ?: feedText(delta, "thought")
            if (reasoningDelta != null) {
                events += ChatEvent.Reasoning(reasoningDelta, false)
            }
        }
        (feedText(delta, "content"))?.let { events += think.split(it) }

        // ── 工具分片：逐片交给 addPiece 累积
        (delta["tool_calls"] as? JsonArray)?.forEach { tcEl ->
            val tc = tcEl as? JsonObject ?: return@forEach
            // Pieces are merged in the order they arrive, so argument fragments concatenate in
            // stream order.
            addPiece(tc)
        }
        return events
    }

    /** 读 delta 里一个文本字段；缺失或空串返回 null。 */
    private fun feedText(delta: JsonObject, key: String): String? =
        (delta[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotEmpty() }

    /**
     * 非流整段回包，或虽带 stream:true 却回了单个 JSON——当作一帧喂进解析，再与 [finish]
     * 的收尾结果合并。空回包或解析不出聊天内容时给出可读的原因。
     */
    fun wholeReply(body: String): List<ChatEvent> {
        // feed may throw here when the body carries an error field.
        val text = body.trim()
        if (text.isEmpty()) {
            throw ChatException(
                "连上了，但服务什么内容都没回。多半是中转站不支持流式、这个模型名没开通，或者额度有问题。",
                retryableNetwork = true,
            )
        }
        // 整段回包只有这一帧；正文里若带 `</think>` 闭标签，拆出前面的思维链
        val events = splitTrailingCloseThink(feed(text) + finish())
        // 既无事件也无工具调用：回包不是聊天内容，把开头一段原文报给用户
        if (events.isEmpty() && toolCalls().isEmpty())
            // Only the first 120 characters of the body are quoted.
            throw ChatException(
                "服务回的不是聊天内容：${text.take(120)}",
                retryableNetwork = true,
            )
        return events
    }

    /**
     * 正文里出现思维链闭标签（开标签可能缺失）时，把闭标签前的内容拆成思维链、之后的作正文。
     * 已有 Reasoning 事件或没有正文时原样返回。
     */
    private fun splitTrailingCloseThink(events: List<ChatEvent>): List<ChatEvent> {
        // Text that already produced Reasoning events is left alone, so think blocks are never
        // split twice.
        if (events.any { it is ChatEvent.Reasoning }) return events
        val deltas = events.filterIsInstance<ChatEvent.Delta>()
        if (deltas.isEmpty()) return events
        val whole = deltas.joinToString("") { it.text }
        // CLOSERS is tried in list order. For example, "plan</THINK> answer" matches "</think>"
        // ignoring case, so at=4, head="plan" and tail="answer".
        val close = CLOSERS.firstOrNull { whole.contains(it, ignoreCase = true) } ?: return events
        val at = whole.indexOf(close, ignoreCase = true)
        if (at < 0) return events
        val head = whole.substring(0, at).trim()
        val tail = whole.substring(at + close.length).trimStart()
        return buildList {
            if (head.isNotEmpty()) add(ChatEvent.Reasoning(head, false))
            if (tail.isNotEmpty()) add(ChatEvent.Delta(tail))
        }
    }

    /** 流结束：把 [ThinkSplitter] 里残留的事件收尾。 */
    fun finish(): List<ChatEvent> = think.finish()

    /**
     * Nameless slots are dropped first, so fallback ids number the remaining calls by position.
     * For example, slot 0 without a name and slot 1 named without an id gives id "call_0".
     */
    fun toolCalls(): List<ToolCall> =
        calls.values.filter { it.name.isNotEmpty() }.mapIndexed { i, p ->
            ToolCall(
                id = p.id.ifEmpty { "call_$i" },
                name = p.name,
                arguments = p.arguments.toString(),
                googleThoughtSignature = p.googleThoughtSignature,
            )
        }

    /**
     * 合并一个 tool_call 片段。有 index 按 index 归槽；没有 index 时按 id 找已有槽位，
     * 找不到就在最大 index 之后新开一个；id 也没有就归到最末槽（没有槽则新开 0 号）。
     * arguments 一律追加。
     */
    private fun addPiece(piece: JsonObject) {
        val id = (piece["id"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        // A non-integer index counts as missing and falls to the id or last-slot rules.
        val idx = (piece["index"] as? JsonPrimitive)?.intOrNull
        val p = when {
            // For example, with slots {0,2}, an unseen id and no index opens slot 3. With neither
            // id nor index, the piece joins slot 2, since the sorted map's last value has the
            // highest key.
            idx != null -> calls.getOrPut(idx) { Pending() }
            id.isNotEmpty() -> calls.values.find { it.id == id }
                ?: Pending().also { calls[(calls.keys.maxOrNull() ?: -1) + 1] = it }
            else -> calls.values.lastOrNull() ?: Pending().also { calls[0] = it }
        }
        // The first non-empty id sticks. Later ids never overwrite it.
        if (p.id.isEmpty() && id.isNotEmpty()) p.id = id

        // Gemini 的函数签名藏在 extra_content.google.thought_signature；非空字符串才记下，
        // 缺失时保留已有值
        ((piece["extra_content"] as? JsonObject)
            ?.get("google") as? JsonObject)
            ?.get("thought_signature")?.let { sig ->
                if (sig is JsonPrimitive && sig.isString && sig.content.isNotEmpty())
                    p.googleThoughtSignature = sig.content
            }

        // Pieces without a function object still contribute their id and signature before
        // returning here.
        val fn = piece["function"] as? JsonObject ?: return
        val name = (fn["name"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        // 名字只取第一次出现的，重复帧不覆盖也不拼接
        if (p.name.isEmpty() && name.isNotEmpty()) p.name = name
        // Object arguments are appended as serialized JSON. A JSON null primitive has no content,
        // so it appends nothing.
        when (val args = fn["arguments"]) {
            // arguments 本身就是对象 → toString；通常是 JSON 字符串
            is JsonObject -> p.arguments.append(args.toString())
            is JsonPrimitive -> args.contentOrNull?.let { p.arguments.append(it) }
            else -> {}
        }
    }

    /**
     * A mutable per-slot accumulator that toolCalls turns into a ToolCall once the stream has
     * finished.
     */
    private class Pending {
        var id: String = ""
        var name: String = ""
        val arguments = StringBuilder()
        /** Gemini thought_signature。 */
        var googleThoughtSignature: String? = null
    }
}
