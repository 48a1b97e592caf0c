package com.ixlavio.cleos.ai

import androidx.room.withTransaction
import com.ixlavio.cleos.data.StickerBook
import com.ixlavio.cleos.data.db.GroupMessageEntity
import com.ixlavio.cleos.data.db.GroupTurnEntity
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

// What a group call stores through the group chat it holds: one turn per spoken round, a reply row
// per TA in speaking order, and each TA's reply while it is spoken.

/** Stores the user's [words] (labelled spoken or [typed]) as a turn with one pending reply per TA in [order]. */
suspend fun GroupChatRepository.callRound(
    lease: GroupChatRepository.CallLease, words: String, order: List<Long>, typed: Boolean,
): List<GroupMessageEntity> = db.withTransaction {
    held(lease)
    val at = System.currentTimeMillis()
    val content = (if (typed) GroupCallRules.TYPED_LABEL else GroupCallRules.TRANSCRIBED_LABEL) + words
    val trigger = dao.insertMessage(GroupMessageEntity(groupId = lease.group.id, role = "user", content = content,
        createdAt = at, speakerName = settings.current().userName.ifBlank { "我" }))
    val turn = dao.insertTurn(GroupTurnEntity(groupId = lease.group.id, userMessageId = trigger,
        targets = GroupChatRules.encode(order), createdAt = at))
    dao.touch(lease.group.id, at)
    order.map { id ->
        val member = lease.members.first { it.companionId == id }
        val slot = GroupMessageEntity(groupId = lease.group.id, role = "assistant", content = "", createdAt = at,
            speakerId = id, speakerName = member.name, speakerAvatar = member.avatar, speakerEmoji = member.emoji,
            turnId = turn, status = "pending")
        slot.copy(id = dao.insertMessage(slot))
    }
}

/** The TA of [slot] answering the call so far, streamed from its (spoken) model. */
fun GroupChatRepository.callReply(lease: GroupChatRepository.CallLease, slot: GroupMessageEntity): Flow<ChatEvent> = flow {
    held(lease)
    if (dao.message(slot.id)?.status == "pending") check(dao.beginReply(slot.id) == 1) { "这一轮已结束" }
    val ta = lease.tas.first { it.id == slot.speakerId }
    val history = dao.history(lease.group.id, slot.id, 60).reversed()
    val said = history.lastOrNull { it.role == "user" }?.content.orEmpty()
    val model = ta.modelFor(true)
    val messages = GroupCallRules.request(
        lease.group, lease.members, lease.tas.map { it.id }, ta, history, settings.current().userName,
        GroupMemoryRules.context(lease.group.id, dao.memories(lease.group.id), said, history), ZonedDateTime.now(),
        StickerBook(db.stickers().all()), privateMemories(lease.group.id, ta.id),
    )
    emitAll(client.stream(ApiEndpoint(model.baseUrl, secrets.key(model.baseUrl).orEmpty(), model.model), messages))
}

/** Keeps what [slot]'s TA has said so far while the reply still runs. */
suspend fun GroupChatRepository.callSpoken(lease: GroupChatRepository.CallLease, slot: GroupMessageEntity, transcript: String) {
    held(lease)
    check(dao.saveCallTranscript(slot.id, lease.group.id, requireNotNull(slot.speakerId), requireNotNull(slot.turnId), transcript) == 1) {
        "这一轮已结束"
    }
}

/** Ends [entity]'s reply with what was spoken: sent, cancelled (hung up or interrupted) or failed. */
suspend fun GroupChatRepository.saveCallReply(
    lease: GroupChatRepository.CallLease, entity: GroupMessageEntity, transcript: String, success: Boolean, cancelled: Boolean,
) {
    check(lease.group.id == entity.groupId)
    if (dao.message(entity.id)?.status == "pending") dao.beginReply(entity.id)
    val status = if (success) "sent" else if (cancelled) "cancelled" else "failed"
    val error = if (success) null else if (cancelled) "通话这轮已停止" else "这位 TA 没有说完"
    dao.finishReply(entity.id, requireNotNull(entity.turnId), transcript, status, error)
}

/** Settles the round of [slots] once the call moves on or ends. */
suspend fun GroupChatRepository.finishCallRound(lease: GroupChatRepository.CallLease, slots: List<GroupMessageEntity>) {
    check(slots.all { it.groupId == lease.group.id })
    if (slots.isNotEmpty()) finishCallRound(slots)
}
