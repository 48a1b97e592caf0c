package com.ixlavio.cleos.ui.chat

/**
 * 消息的渲染选项，一次性收进来。
 *
 * [enabled] 总开关。
 * [colors]：是否换色。
 */
data class MessageRendering(
    val enabled: Boolean = true,
    val colors: Boolean = false,
)
