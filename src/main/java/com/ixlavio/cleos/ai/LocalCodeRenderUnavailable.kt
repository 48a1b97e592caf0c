package com.ixlavio.cleos.ai

// 代码画作渲染：端上不执行，统一以失败结束。
suspend fun localCodeRenderUnavailable(
    chatId: Long,
    userId: Long,
    peerName: String,
    codeHtml: String,
    title: String?,
    width: Int?,
    height: Int?,
    safeBrowsing: Boolean,
): ToolOutcome = throw ToolFailure(
    "当前无法本地渲染代码画作。",
    "画图暂不可用",
)
