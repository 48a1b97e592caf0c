/*
 * Holds one utterance's samples and settings, and hands them to GroupCalls to get text.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.AppSettings

/**
 * Turns the captured utterance into text.
 */
internal class TranscribeCall(
    private val calls: GroupCalls, private val samples: ShortArray, private val settings: AppSettings,
) {
    /**
     * Adds no error handling, so transcription failures reach the caller unchanged.
     */
    suspend operator fun invoke(): String = calls.transcribe(samples, settings)
}
