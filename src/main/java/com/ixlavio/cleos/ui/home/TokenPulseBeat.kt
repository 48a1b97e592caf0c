package com.ixlavio.cleos.ui.home

/**
 * 脉冲曲线的一个击打点。
 * - xFraction：击打点所在的 x 位置比例。
 * - amplitude：击打点处的振幅。
 */
data class TokenPulseBeat(
    val xFraction: Float,
    val amplitude: Float,
)
