/*
 * Collects the token usage of each step for one message and works out totals on demand.
 */
package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

@Serializable
data class MessageUsage(val steps: List<UsageStep> = emptyList(), val model: String = "") {
    val prompt get() = steps.sumOf { it.prompt }
    val completion get() = steps.sumOf { it.completion }
    val total get() = prompt + completion
    /**
     * Null when no step reports cached tokens, so unknown stays separate from zero; steps without
     * a value are skipped.
     */
    val cached get() = steps.mapNotNull { it.cached }.takeIf { it.isNotEmpty() }?.sum()
    val reasoning get() = steps.mapNotNull { it.reasoning }.takeIf { it.isNotEmpty() }?.sum()
    /**
     * For example, 300 cached out of 1200 prompt tokens gives 0.25; a zero prompt gives 0.
     */
    val cacheRate get() = cached?.let { if (prompt > 0) it.toFloat() / prompt else 0f }
    operator fun plus(step: UsageStep) = copy(steps = steps + step)
}
