/*
 * Serializable voice clip with file, length in ms, optional text and error; audio() keeps only
 * file and length.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.MessageAudio
import kotlinx.serialization.Serializable

@Serializable
data class GroupVoiceDraft(
    val file: String,
    val ms: Long,
    val text: String = "",
    val error: String? = null
) { fun audio() = MessageAudio(file, ms) }
