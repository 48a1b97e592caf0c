package com.ixlavio.cleos.ai

/** Sampling values sent with a chat request; null leaves the service's default. */
data class SamplingParams(
    val temperature: Double? = null,
    val maxTokens: Int? = null,
) {
    val isEmpty: Boolean get() = temperature == null && maxTokens == null
}
