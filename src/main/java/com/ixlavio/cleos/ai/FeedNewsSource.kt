package com.ixlavio.cleos.ai

/** 一条动态新闻订阅源。 */
data class FeedNewsSource(
  val url: String,
  /** 源的展示名。 */
  val name: String,
)
