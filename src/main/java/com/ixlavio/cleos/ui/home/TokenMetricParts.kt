/*
 * Holds a metric split into a display value string and its unit.
 */
package com.ixlavio.cleos.ui.home

data class TokenMetricParts(
    val value: String,
    val unit: String,
)
