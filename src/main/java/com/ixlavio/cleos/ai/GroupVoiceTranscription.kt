/*
 * Callers pass a suspend request. A timeout becomes IllegalStateException via error, while blank
 * or over-8,000-character text throws IllegalArgumentException.
 */
package com.ixlavio.cleos.ai

import kotlinx.coroutines.withTimeoutOrNull

/** Runs a transcription request under a timeout and checks the trimmed text. */
object GroupVoiceTranscription {
    const val TIMEOUT_MS = 75_000L

    suspend fun run(
        timeoutMillis: Long = TIMEOUT_MS,
        request: suspend () -> String,
    ): String {
        require(timeoutMillis > 0)
        // Because trim never yields null, null here only means the timeout elapsed.
        return withTimeoutOrNull(timeoutMillis) { request().trim() }
            ?.also { text ->
                require(text.isNotBlank()) { "没听清，可以重新转文字或自己填写" }
                require(text.length <= 8_000) { "转写太长了，请录短一点的语音" }
            }
            ?: error("转文字等待太久了，可以重试")
    }
}
