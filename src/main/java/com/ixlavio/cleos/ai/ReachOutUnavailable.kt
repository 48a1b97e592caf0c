package com.ixlavio.cleos.ai

/** 「想找你聊」不可用时的占位实现：直接报工具失败。 */
internal val reachOutUnavailable: suspend (Long, Int) -> String =
    { _, _ -> throw ToolFailure("想找你聊不可用", "") }
