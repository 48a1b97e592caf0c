/*
 * Passes the id and voice clip to transcribe, returning its Boolean result unchanged.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.MessageAudio

private suspend fun ChatRepository.transcribeVoice(id: Long, clip: MessageAudio): Boolean =
    transcribe(id, clip)
