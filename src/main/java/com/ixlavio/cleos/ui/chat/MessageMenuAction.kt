package com.ixlavio.cleos.ui.chat

/** 消息菜单的一项。 */
data class MessageMenuAction(
    val label: String,
    /** 点击时触发。 */
    val run: () -> Unit,
)
