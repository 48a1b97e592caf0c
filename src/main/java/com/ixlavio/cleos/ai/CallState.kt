package com.ixlavio.cleos.ai

/**
 * Immutable snapshot of one call; the defaults describe an outgoing call still ringing,
 * unanswered, with no captions or problem.
 */
data class CallState(
    val conversationId: Long,
    val name: String = "",
    val avatar: String? = null,
    /** Stored pack avatar emoji, shown in the call portrait when there is no photo. */
    val avatarEmoji: String? = null,
    val phase: CallPhase = CallPhase.Ringing,
    val answeredAt: Long? = null,
    val endedAt: Long? = null,
    val muted: Boolean = false,
    val held: Boolean = false,
    val captions: List<CallCaption> = emptyList(),
    val problem: String? = null,
    /** Identifies the media session this state belongs to. */
    val session: Long = 0L,
    val incoming: Boolean = false,
    val typing: Boolean = false,
    /** Whether the session permits a barge-in gesture. */
    val canInterrupt: Boolean = false,
)
