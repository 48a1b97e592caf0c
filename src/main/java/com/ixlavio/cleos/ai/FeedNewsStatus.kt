package com.ixlavio.cleos.ai

/** 动态新闻状态：[label] 为说明文字，[count] 为相关的源数。 */
data class FeedNewsStatus(val label: String, val count: Int)
