package com.ixlavio.cleos.ai

/**
 * 包装器护栏：每个 read 前检查该工具组的 UI 开关，**关掉即不读内部源**、抛
 * [ToolFailure]。每个 read 仅需就地判定，不跨 read 缓存。
 */
internal class GuardedPhoneStatus(
    private val source: PhoneStatusSource,
    private val allowed: suspend () -> Set<ToolGroup>,
) : PhoneStatusSource {

    private suspend fun read(group: ToolGroup, block: suspend () -> String): String {
        // Checked before calling the source, so a group switched off never reaches the underlying
        // read.
        if (group !in allowed()) readDenied()
        val result = block()
        // Recheck after the read, so a switch turned off while reading still withholds the data.
        if (group !in allowed()) readDenied()
        return result
    }

    /**
     * Returns Nothing, so each denied check ends the read without a value.
     */
    private fun readDenied(): Nothing =
        throw ToolFailure("手机状态分享已关闭，未返回数据。", "设置里关着")

    override suspend fun battery(): String = read(ToolGroup.PhoneBattery) { source.battery() }
    override suspend fun usage(): String = read(ToolGroup.PhoneUsage) { source.usage() }
    override suspend fun appUsage(): String = read(ToolGroup.PhoneAppUsage) { source.appUsage() }
}
