/*
 * Wraps repository voice synthesis as a function turning text into audio bytes plus a string.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.AppSettings

internal class SynthesizeVoiceStep(
    private val repository: GroupChatRepository,
    private val settings: AppSettings,
) : suspend (String) -> Pair<ByteArray, String> {
    override suspend fun invoke(text: String) = repository.synthesizeVoice(settings, text)
}
