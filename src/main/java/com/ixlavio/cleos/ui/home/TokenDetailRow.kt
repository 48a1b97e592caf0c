/*
 * One labelled row of total, prompt and completion token counts, plus optional cache figures.
 */
package com.ixlavio.cleos.ui.home

data class TokenDetailRow(
    val label: String,
    val total: Long,
    val prompt: Long,
    val completion: Long,
    /** 缓存命中的 token 数；无数据时为 null。 */
    val cached: Long?,
    val cacheRate: Float?,
)
