/*
 * Turns a tool call's outcome into chat rows. The outcome is held in a Ref.ObjectRef that is
 * rewritten in place, so the caller afterwards sees the extended result and note text, with the
 * image fields cleared. Images are imported to files first. The tool row that carries them is
 * inserted next, and the shared image budget is charged only after that insert succeeds. The
 * follow-up rows come after the tool row and share its timestamp.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.InteractiveCards
import com.ixlavio.cleos.data.MessageImage
import com.ixlavio.cleos.data.MessageImages
import com.ixlavio.cleos.data.db.MessageEntity
import kotlin.jvm.internal.Ref

// Persists a tool call's outcome: stores drawn and generated images,
// delivers a fetched photo or MCP image result within the image budget,
// writes the tool row carrying every image, then the shared-diary note,
// the secret request, the listen-together invite and the interactive card
// each in their own row. Returns the interactive card row's id, or null.
internal suspend fun ChatRepository.persistToolOutcome(
    outcome: Ref.ObjectRef<ToolOutcome>,
    conversationId: Long,
    call: ToolCall,
    wake: Boolean,
    inCall: Long?,
    imageBudget: McpImages.Budget,
    invited: Ref.BooleanRef,
    onIncoming: (String) -> Unit,
): Long? {
    // An incoming call id sets the caller's invited flag and is passed to onIncoming before any
    // image work, so both happen even if a later insert throws.
    val ringing = outcome.element.incomingCallId
    if (ringing != null) {
        invited.element = true
        onIncoming(ringing)
    }
    val drawn = outcome.element.codeDrawing?.let { d ->
        val imported = images.`import`(d.pngBytes, "image/png", 1024, "draw-")
        listOf(MessageImage(imported.file, imported.width, imported.height, d.source))
    } ?: emptyList()
    // The list holds at most one drawing, so first() is the whole of it; its size is appended to
    // the result text, and the field is then cleared.
    if (drawn.isNotEmpty()) {
        val d = drawn.first()
        // The drawing is stored now, so the outcome no longer carries it.
        outcome.element = outcome.element.copy(
            result =
                outcome.element.result + " 已在聊天中真实展示给对方（尺寸 ${d.width}×${d.height}）。",
            codeDrawing = null,
        )
    }
    val generated = outcome.element.generatedImage?.let { g ->
        val imported = images.`import`(g.bytes, g.mime, 1024, "gen-")
        listOf(MessageImage(imported.file, imported.width, imported.height, g.source))
    } ?: emptyList()
    // Same pattern as the drawing: the size goes into the result, and the bytes are dropped from
    // the outcome once stored.
    if (generated.isNotEmpty()) {
        val g = generated.first()
        outcome.element = outcome.element.copy(
            result =
                outcome.element.result + " 这张图片已经发到聊天里展示给对方了（尺寸 ${g.width}×${g.height}）。",
            generatedImage = null,
        )
    }
    // A photo takes precedence. An MCP image result is tried only when there is no photo, and
    // either one may add at most the budget's remaining count of images.
    var delivery = outcome.element.photo?.let {
        PhotoDelivery.deliver(it, imageBudget.remaining) { bytes, mime ->
            images.`import`(bytes, mime, 1024, "photo-").let { MessageImage(it.file, it.width, it.height) }
        }
    }
    if (delivery == null) {
        val mcpResult = outcome.element.imageResult
        if (mcpResult != null) {
            delivery = McpImages.deliver(
                mcpResult,
                outcome.element.imageSource ?: "",
                imageBudget.remaining,
            ) { bytes, mime ->
                images.`import`(bytes, mime, 1024, "mcp-").let { MessageImage(it.file, it.width, it.height) }
            }
        }
    }
    // Order is delivered images, then the drawing, then the generated image; for example, 2
    // delivered plus a drawing gives a list of 3.
    val toShow = delivery?.images.orEmpty() + drawn + generated
    // The image count and the failure suffix are added to the note only when a photo or MCP
    // delivery happened. With 2 delivered, 1 drawn and 1 failure, the note gains a count of 3 and
    // a failure count of 1.
    if (delivery != null) {
        outcome.element = outcome.element.copy(
            result = delivery.result(outcome.element.result),
            note =
                outcome.element.note +
                    (
                        if (toShow.isNotEmpty()) {
                            " · 分享了 ${toShow.size} 张图"
                        } else {
                            ""
                        }
                    ) +
                    (if (delivery.failures > 0) " · ${delivery.failures} 张图片未能显示" else ""),
            photo = null,
            imageResult = null,
        )
    }
    // One timestamp is shared by the tool row and every follow-up row.
    val now = System.currentTimeMillis()
    try {
        db.messages().insert(
            MessageEntity(
                conversationId = conversationId,
                role = "tool",
                content = outcome.element.result,
                createdAt = now,
                toolCallId = call.id,
                note = outcome.element.note,
                images = MessageImages.encode(toShow),
                proactive = wake,
                call = inCall,
            ),
        )
    } catch (e: Exception) {
        // On failure the imported files are deleted, and rethrowing skips the budget charge below.
        images.delete(toShow.map { it.file })
        throw e
    }
    // Drawn and generated images are charged here too, although the budget did not limit them.
    imageBudget.used(toShow.size)
    // With an excerpt, the row holds an encoded secret share; otherwise it holds a plain reference
    // to the diary id.
    outcome.element.sharedDiaryId?.let { id ->
        db.messages().insert(
            MessageEntity(
                conversationId = conversationId,
                role = "note",
                content = outcome.element.sharedExcerpt?.let {
                    "secret-excerpt:" + SecretShares.encode(SecretShare(id, it))
                } ?: "shared-diary:$id",
                createdAt = now,
                note =
                    if (outcome.element.sharedExcerpt != null) {
                        "愿意告诉你一点"
                    } else {
                        "查看这篇小秘密"
                    },
                call = inCall,
            ),
        )
    }
    outcome.element.request?.let { request ->
        db.messages().insert(
            MessageEntity(
                conversationId = conversationId,
                role = "request",
                content = SecretRequests.encode(request),
                createdAt = now,
                call = inCall,
            ),
        )
    }
    outcome.element.listenInvite?.let { invite ->
        db.messages().insert(
            MessageEntity(
                conversationId = conversationId,
                role = "listen_invite",
                content = ListenTogetherInvites.encode(invite),
                createdAt = now,
                call = inCall,
            ),
        )
    }
    // Only this row's id is returned, from inside let; every other path falls through to null.
    outcome.element.interactiveCard?.let { card ->
        return db.messages().insert(
            MessageEntity(
                conversationId = conversationId,
                role = "interactive_card",
                content = InteractiveCards.encode(card),
                createdAt = now,
                call = inCall,
            ),
        )
    }
    return null
}
