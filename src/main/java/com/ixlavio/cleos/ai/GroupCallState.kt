/*
 * Immutable snapshot of one group call: IDs, members, phase, timing, current speaker, mute and
 * hold flags, captions and an optional problem text. By default the call is ringing and has no
 * members or captions.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.db.GroupMemberEntity

data class GroupCallState(
    val session: Long,
    val groupId: Long,
    val title: String = "一起通话",
    val members: List<GroupMemberEntity> = emptyList(),
    val phase: CallPhase = CallPhase.Ringing,
    val answeredAt: Long? = null,
    val endedAt: Long? = null,
    val speakerId: Long? = null,
    val muted: Boolean = false,
    val held: Boolean = false,
    val captions: List<CallCaption> = emptyList(),
    val problem: String? = null,
    val preparingVoice: Boolean = false,
    val hangUpRequested: Boolean = false,
    val typing: Boolean = false,
)
