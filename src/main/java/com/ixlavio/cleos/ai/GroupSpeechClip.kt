/*
 * Serializable voice reply clip holding file name, duration in ms and spoken text.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.MessageAudio
import kotlinx.serialization.Serializable

@Serializable data class GroupSpeechClip(
    val file: String,
    val ms: Long,
    val text: String,
) {
    fun audio() = MessageAudio(file, ms)
}
