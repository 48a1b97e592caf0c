/*
 * Defines the closed set of events a streamed reply emits: text deltas, reasoning chunks and
 * tool-call batches.
 */
package com.ixlavio.cleos.ai

/** 一次流式回复对外吐出的结构化事件。 */
sealed interface ChatEvent {
    data class Delta(val text: String) : ChatEvent
    /**
     * 深度思考链路流：[sendBack]=true 表示需在后续「工具轮」回传给平台；
     * false 表示仅本地展示。
     */
    data class Reasoning(val text: String, val sendBack: Boolean = true) : ChatEvent
    data class ToolCalls(val calls: List<ToolCall>) : ChatEvent
}
