package com.ixlavio.cleos.ai

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A JSON round trip drops googleThoughtSignature, so it comes back null.
 */
@Serializable
data class ToolCall(
    val id: String,            // provider 的调用 id
    val name: String,
    /** JSON 参数串 */
    val arguments: String,
    /**
     * Gemini 思考模型对 tool call 发的签名。
     * @Transient 使其不参与序列化，反序列化后为 null。
     */
    @Transient val googleThoughtSignature: String? = null,
)
