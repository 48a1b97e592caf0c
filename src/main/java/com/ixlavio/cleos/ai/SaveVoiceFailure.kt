/*
 * Always throws IllegalStateException and ignores the model, audio bytes, MIME type and text.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.MessageAudio

private suspend fun saveVoiceFailure(
    model: String,
    audio: ByteArray,
    mime: String,
    text: String,
): MessageAudio = error("无法保存语音")
