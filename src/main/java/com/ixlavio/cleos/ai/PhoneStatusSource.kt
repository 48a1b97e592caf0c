package com.ixlavio.cleos.ai

/**
 * Only battery and usage must be implemented.
 */
interface PhoneStatusSource {
    suspend fun battery(): String

    suspend fun usage(): String

    /** Unsupported unless an implementation overrides it. */
    suspend fun appUsage(): String =
        throw ToolFailure(
            "此设备暂不支持应用时长查询。",
            "暂时不可用",
        )
}
