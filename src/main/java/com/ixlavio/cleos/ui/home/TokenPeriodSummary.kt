package com.ixlavio.cleos.ui.home

/**
 * 一个时段的 token 汇总（总/提示/输出/thinking/缓存/缓存率）。
 */
data class TokenPeriodSummary(
    val range: TokenRange,
    val total: Long,
    val prompt: Long,
    val completion: Long,
    val cached: Long?,
    val thinking: Long?,
    val cacheRate: Float?,
    /** 当前时段脉冲曲线的击打点列表。 */
    val pulseBeats: List<TokenPulseBeat>,
    /** 明细行列表。 */
    val detailRows: List<TokenDetailRow>,
)
