/*
 * Sends the user's draft in a group chat. It checks the chosen sticker or the draft voice and
 * images, stores the user message, opens a turn for the selected companions, adds one empty
 * pending assistant message per target, and then advances the group's state. All checks run before
 * the first insert, so a failed check writes nothing. The user message id is stored on the turn,
 * and the turn id is stored on each placeholder.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.MessageAudios
import com.ixlavio.cleos.data.MessageImages
import com.ixlavio.cleos.data.StickerText
import com.ixlavio.cleos.data.db.GroupMessageEntity
import com.ixlavio.cleos.data.db.GroupTurnEntity

/** 校验草稿，写入用户消息并生成一个待执行回合。 */
internal class EnqueueTurnIdBlock(
    private val repository: GroupChatRepository,
    private val id: Long,
    private val stickerId: Long?,
    private val voiceFile: String,
    private val text: String,
    private val voiceText: String?,
    private val mentions: List<Long>,
) {
    /**
     * Returns the new turn id, or throws from error, require or check when the group, sticker or
     * draft no longer holds.
     */
    suspend operator fun invoke(): Long {
        val group = repository.dao.group(id) ?: error("这个群已不存在")
        val sticker = stickerId?.let {
            val found = repository.db.stickers().get(it) ?: error("这张表情包已不在图库里")
            if (!repository.images.file(found.file).isFile) error("这张表情包的图片读不到，请重新添加")
            found
        }
        // A sticker replaces the whole draft, so the draft images and voice are neither read nor
        // checked.
        val uploads = if (sticker != null) emptyList() else GroupUploadRules.checked(group.draftImages, id)
        val draftVoice = if (sticker != null) null else GroupVoiceRules.checkedDraft(group.draftAudio, id)
        // A voice draft can only be sent alone, and only if its file still matches the voiceFile
        // the caller showed.
        require(draftVoice == null || draftVoice.file == voiceFile && text.isBlank() && uploads.isEmpty()) {
            "语音草稿已变化，请重新打开后发送"
        }
        draftVoice?.let { GroupVoiceRules.requireFile(it.audio(), id, repository.images.file(it.file)) }
        check(uploads.all { repository.images.file(it.file).isFile }) { "草稿中的图片读不到，请移除后重新选择" }

        // The shown text is the sticker token if there is a sticker. Otherwise it is the voice
        // transcript, with the caller's voiceText ahead of the stored text, and failing that the
        // typed text.
        val visible = sticker?.let { StickerText.token(it.name) }
            ?: GroupChatRules.text(draftVoice?.let { voiceText ?: it.text } ?: text, uploads.isNotEmpty())
        val affiliations = repository.dao.members(id)
        // Only active members whose companion record still exists can be selected.
        val members = affiliations.filter { member ->
            member.active && repository.db.companions().get(member.companionId) != null
        }
        val candidates = members.map { it.companionId }
        val selected = GroupChatRules.select(candidates, mentions, group.nextSpeaker)
        val at = System.currentTimeMillis()
        val name = repository.settings.current().userName.ifBlank { "我" }
        val mentionTargets = GroupChatRules.encode(mentions)
        val payloadImages = MessageImages.encode(uploads)
        val payloadAudio = draftVoice?.let { MessageAudios.encode(it.audio()) }
        val trigger = repository.dao.insertMessage(
            GroupMessageEntity(
                groupId = id,
                role = "user",
                content = visible,
                createdAt = at,
                speakerName = name,
                mentions = mentionTargets,
                images = payloadImages,
                audio = payloadAudio,
            ),
        )
        val turn = repository.dao.insertTurn(GroupTurnEntity(
            groupId = id,
            userMessageId = trigger,
            targets = GroupChatRules.encode(selected.targets),
            createdAt = at,
        ))
        // Each placeholder copies the member's current name, avatar and emoji.
        selected.targets.forEach { companionId ->
            val member = affiliations.first { it.companionId == companionId }
            repository.dao.insertMessage(GroupMessageEntity(
                groupId = id,
                role = "assistant",
                content = "",
                createdAt = at,
                speakerId = companionId,
                speakerName = member.name,
                speakerAvatar = member.avatar,
                speakerEmoji = member.emoji,
                turnId = turn,
                status = "pending",
            ))
        }
        // Passes the send time, the next speaker from selection and whether this was a sticker.
        repository.dao.advance(id, at, selected.next, sticker != null)
        return turn
    }
}
