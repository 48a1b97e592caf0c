package com.ixlavio.cleos.ai

/** 看歌词不可用时的占位实现：直接报工具失败。 */
internal val lyricsUnavailable: suspend () -> ToolOutcome =
    { throw ToolFailure("当前无法读取歌词。", "看歌词不可用") }
