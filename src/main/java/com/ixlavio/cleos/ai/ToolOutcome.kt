package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.InteractiveCard
import kotlinx.serialization.json.JsonObject

/**
 * What a tool run gives back: [result] goes to the model, [note] is shown in the chat; the
 * other fields carry what the chat stores next to the tool row.
 */
data class ToolOutcome(
    val result: String,
    val note: String,
    val displayText: String? = null,
    val photo: DownloadedPhoto? = null,
    val imageResult: JsonObject? = null,
    val imageSource: String? = null,
    val incomingCallId: String? = null,
    val codeDrawing: RenderedDrawing? = null,
    val generatedImage: GeneratedImage? = null,
    val sharedDiaryId: Long? = null,
    val sharedExcerpt: String? = null,
    val request: SecretRequest? = null,
    val listenInvite: ListenTogetherInvite? = null,
    val interactiveCard: InteractiveCard? = null,
)

/** A library photo fetched for the chat. */
class DownloadedPhoto(
    val candidate: PhotoCandidate,
    val bytes: ByteArray,
    val mime: String,
    val previewNote: String? = null,
)

/** A picture made by the image generator; [source] is its caption. */
class GeneratedImage(
    val bytes: ByteArray,
    val mime: String,
    val source: String,
    val title: String,
)
