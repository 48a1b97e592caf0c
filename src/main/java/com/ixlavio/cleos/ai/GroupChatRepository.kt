package com.ixlavio.cleos.ai

import android.net.Uri
import androidx.room.withTransaction
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.ImageStore
import com.ixlavio.cleos.data.MessageAudio
import com.ixlavio.cleos.data.MessageImage
import com.ixlavio.cleos.data.MessageImages
import com.ixlavio.cleos.data.SecretStore
import com.ixlavio.cleos.data.SettingsRepository
import com.ixlavio.cleos.data.StickerBook
import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.data.db.ChatGroupEntity
import com.ixlavio.cleos.data.db.CompanionEntity
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.Flow
import com.ixlavio.cleos.data.db.GroupTurnEntity
import com.ixlavio.cleos.data.db.GroupMemberEntity
import com.ixlavio.cleos.data.db.GroupMemoryEntity
import com.ixlavio.cleos.data.db.GroupMessageEntity
import java.io.File
import java.time.ZonedDateTime
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The group chat: stores the user's message as a turn with one pending reply per chosen member,
 * then lets each member answer in turn (an invited member may follow). Live text per reply row is
 * in [streaming], the groups with a running round in [working].
 */
class GroupChatRepository(
    val db: AppDatabase,
    val settings: SettingsRepository,
    internal val secrets: SecretStore,
    internal val client: ChatClient,
    private val transcriber: Transcriber,
    val images: ImageStore,
    private val scope: CoroutineScope,
    tools: ToolBox = ToolBox(db),
    private val speaker: Speaker? = null,
) {
    val dao = db.groups()
    private val groupTools = GroupTools(tools) { settings.current() }

    /** Reply row id → the text streamed so far. */
    val _streaming = MutableStateFlow<Map<Long, String>>(emptyMap())
    val streaming: StateFlow<Map<Long, String>> = _streaming.asStateFlow()
    private val _progress = MutableStateFlow<Map<Long, GroupReplyProgress>>(emptyMap())
    val progress: StateFlow<Map<Long, GroupReplyProgress>> = _progress.asStateFlow()
    private val _working = MutableStateFlow<Set<Long>>(emptySet())
    val working: StateFlow<Set<Long>> = _working.asStateFlow()
    private val _transcribing = MutableStateFlow<Set<Long>>(emptySet())
    val transcribing: StateFlow<Set<Long>> = _transcribing.asStateFlow()
    /** What the screens opened against; an action carrying an older value is refused. */
    private val _generation = MutableStateFlow(0L)
    val generation: StateFlow<Long> = _generation.asStateFlow()
    private val jobs = mutableMapOf<Long, Job>()
    private fun current(epoch: Long) = check(epoch == _generation.value) { "群聊已变化，请重新打开" }

    suspend fun create(name: String, ids: List<Long>): Long {
        val title = GroupChatRules.title(name)
        val tas = GroupMembershipRules.selected(ids, ids.filterTo(mutableSetOf()) { db.companions().get(it) != null })
            .map { requireNotNull(db.companions().get(it)) { "有一位 TA 已不存在" } }
        return insertGroupWithMembers(Ref.BooleanRef(), tas, title, tas.map { it.avatar })
    }

    /** Sends the draft (text and images, or the stored voice draft as it stands). */
    suspend fun send(groupId: Long, text: String, mentions: List<Long>, epoch: Long) {
        current(epoch)
        val voice = GroupVoiceRules.draft(dao.group(groupId)?.draftAudio, groupId)
        start(groupId, EnqueueTurnIdBlock(this, groupId, null, voice?.file.orEmpty(), text, null, mentions)(), null)
    }

    /** Sends the draft with the voice draft [voiceFile] (its transcript as [voiceText]) when one is open. */
    suspend fun send(groupId: Long, text: String, mentions: List<Long>, voiceText: String?, voiceFile: String?) =
        start(groupId, EnqueueTurnIdBlock(this, groupId, null, voiceFile.orEmpty(), text, voiceText, mentions)(), null)

    suspend fun sendSticker(groupId: Long, stickerId: Long, mentions: List<Long>, epoch: Long) {
        current(epoch)
        start(groupId, EnqueueTurnIdBlock(this, groupId, stickerId, "", "", null, mentions)(), null)
    }

    /** Asks the member of the failed reply [messageId] again. */
    suspend fun retry(groupId: Long, messageId: Long, epoch: Long) {
        current(epoch)
        val row = dao.message(messageId)?.takeIf { it.groupId == groupId && GroupChatRules.retryable(it) }
            ?: error("这条回复已不能重试")
        val turn = requireNotNull(row.turnId)
        dao.turnStatus(turn, "running")
        start(groupId, turn, messageId)
    }

    /** Asks every member of [turnId] whose reply was not sent again. */
    suspend fun retryTurn(groupId: Long, turnId: Long, epoch: Long) {
        current(epoch)
        check(dao.turn(turnId)?.groupId == groupId) { "这一轮已不存在" }
        dao.turnStatus(turnId, "running")
        start(groupId, turnId, null)
    }

    /** Stops the running round; unfinished replies become cancelled and can be retried. */
    suspend fun stop(groupId: Long) {
        synchronized(jobs) { jobs.remove(groupId) }?.cancelAndJoin()
        cancelGroupTurns(this, groupId)
        _working.update { it - groupId }
    }

    private fun start(groupId: Long, turnId: Long, only: Long?) {
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                GroupInterjectionRound.run(
                    dao.replies(turnId), only, StartJobCleanup(this@GroupChatRepository)::invoke,
                    StartJobRespond(this@GroupChatRepository)::invoke, StartJobReplies(this@GroupChatRepository, turnId)::invoke,
                )
                finishTurn(this@GroupChatRepository, turnId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failGroupTurns(this@GroupChatRepository, groupId)
            } finally {
                synchronized(jobs) {
                    if (jobs[groupId] == coroutineContext[Job]) {
                        jobs.remove(groupId)
                        _working.update { it - groupId }
                    }
                }
            }
        }
        synchronized(jobs) {
            check(jobs[groupId]?.isActive != true && callLease?.group?.id != groupId) { "这一轮还在回复，请先停止" }
            jobs[groupId] = job
            _working.update { it + groupId }
        }
        job.start()
    }

    /** One member's reply to the turn of [entity] (its pending row); [canInvite] allows one extra member. */
    suspend fun respond(entity: GroupMessageEntity, canInvite: Boolean) {
        val turnId = requireNotNull(entity.turnId)
        _progress.update { it + (entity.id to GroupReplyProgress(System.nanoTime())) }
        try {
            val group = dao.group(entity.groupId) ?: error("这个群已不存在")
            val target = requireNotNull(entity.speakerId)
            val ta = db.companions().get(target) ?: error("这位 TA 已不存在")
            val turn = dao.turn(turnId) ?: error("这一轮已结束")
            val members = dao.members(group.id)
            val s = settings.current()
            val history = dao.history(group.id, entity.id, 60).reversed()
            val anchor = dao.message(turn.userMessageId)
            val available = members.filter { db.companions().get(it.companionId) != null }.map { it.companionId }.toSet()
            val candidates = GroupInterjectionRules.candidates(group, turn, anchor, target, dao.replies(turnId), members, available, canInvite)
            val offered = GroupToolRules.offered(s) + listOfNotNull(GroupInterjectionRules.spec(candidates))
            val stickers = StickerBook(db.stickers().all())
            val messages = GroupChatRules.request(
                group, members, ta, history, s.userName, GroupChatRules.ids(anchor?.mentions ?: "[]"), ZonedDateTime.now(),
                memoryContext = GroupMemoryRules.context(group.id, dao.memories(group.id), anchor?.content.orEmpty(), history),
                tools = offered,
                interjection = GroupInterjectionRules.isExtra(turn, anchor, entity),
                stickers = stickers,
                sendStickers = ToolGroup.Stickers in s.tools,
                privateMemories = privateMemories(group.id, target),
            )
            val endpoint = ApiEndpoint(ta.apiBaseUrl, secrets.key(ta.apiBaseUrl).orEmpty(), ta.apiModel)
            val sent = Ref.ObjectRef<List<MessageImage>>().apply { element = emptyList() }
            val delivered = mutableSetOf<String>()
            var invited: Long? = null
            val spoken = Ref.ObjectRef<String>().apply { element = "" }
            val partial = Ref.ObjectRef<String>().apply { element = "" }
            val voice = TaVoices.effective(s, ta)
            val text = GroupToolReply.reply(
                messages, offered, ta.deepThinking,
                stream = { request, specs, thinking -> client.stream(endpoint, request, specs, thinking) },
                execute = { call ->
                    if (call.name == GroupInterjectionRules.TOOL) {
                        invited = GroupInterjectionRules.target(call.arguments, candidates)
                        ToolOutcome("已记下邀请，你回复完成后对方会接话。", "已邀请")
                    } else if (call.name == ToolSpecs.sendVoice.name) {
                        GroupSpeechDelivery.deliver(ToolArgs.parse(call.arguments)?.let { ToolArgs.text(it, "text") }.orEmpty(),
                            group.id, target, SynthesizeVoiceStep(this, voice)::invoke, StoreVoiceStep(this, entity, target)::invoke,
                            RespondSpeechHandler(this, spoken, target, ta, voice, entity, turn, partial)::invoke, { deleteImage(it) })
                    } else {
                        val outcome = groupTools.run(call, group.id, target)
                        outcome.photo?.let { photo ->
                            GroupPhotoDelivery.deliver(outcome, GroupPhotoRules.MAX_IMAGES - sent.element.size,
                                { bytes, mime -> importImage(bytes, mime) },
                                SavePhotosStep(this, sent, delivered, photo, target, ta, entity, turn)::invoke,
                                { files -> scope.launch { deleteUnusedImages(files) } })
                        } ?: outcome
                    }
                },
                onTrace = { dao.saveToolTrace(entity.id, group.id, turnId, GroupToolRules.encode(it)) },
                onStage = { stage -> _progress.update { it + (entity.id to (it[entity.id] ?: GroupReplyProgress(System.nanoTime())).copy(stage = stage)) } },
                hasPhotos = { sent.element.isNotEmpty() },
                onText = { shown -> partial.element = shown; _streaming.update { it + (entity.id to if (spoken.element.isEmpty()) shown else GroupSpeechRules.merged(spoken.element, shown)) } },
            )
            db.withTransaction {
                check(dao.finishReply(entity.id, turnId, if (spoken.element.isEmpty()) text else GroupSpeechRules.merged(spoken.element, text), "sent", null) == 1) { "这一轮已结束" }
                invited?.let { id ->
                    val member = members.first { it.companionId == id }
                    val lead = GroupChatRules.ids(turn.targets)
                    if (dao.appendTarget(turnId, group.id, turn.targets, GroupChatRules.encode(lead + id), id) == 1) {
                        dao.insertMessage(GroupMessageEntity(groupId = group.id, role = "assistant", content = "",
                            createdAt = entity.createdAt, speakerId = id, speakerName = member.name,
                            speakerAvatar = member.avatar, speakerEmoji = member.emoji, turnId = turnId, status = "pending"))
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            dao.finishReply(entity.id, turnId, _streaming.value[entity.id].orEmpty(), "failed",
                (e.message ?: e.javaClass.simpleName).take(220))
        } finally {
            _streaming.update { it - entity.id }
            _progress.update { it - entity.id }
        }
    }

    suspend fun saveDraft(groupId: Long, text: String, mentions: List<Long>, epoch: Long) {
        current(epoch)
        dao.draft(groupId, text.take(GroupChatRules.MAX_TEXT), GroupChatRules.encode(mentions))
    }

    /** Adds picked images to the draft (3 at most), stored under the group's upload prefix. */
    suspend fun attachImages(groupId: Long, uris: List<Uri>, epoch: Long) {
        current(epoch)
        val group = dao.group(groupId) ?: error("这个群已不存在")
        val before = GroupUploadRules.checked(group.draftImages, groupId)
        require(before.size + uris.size <= GroupPhotoRules.MAX_IMAGES) { "最多选 ${GroupPhotoRules.MAX_IMAGES} 张图片" }
        val added = uris.map { uri ->
            images.import(uri, 1536, GroupUploadRules.prefix(groupId)).let { MessageImage(it.file, it.width, it.height) }
        }
        if (dao.draftImages(groupId, MessageImages.encode(before + added)) != 1) {
            images.delete(added.map { it.file })
            error("这个群已不存在")
        }
    }

    suspend fun removeDraftImage(groupId: Long, file: String, epoch: Long) {
        current(epoch)
        val left = GroupUploadRules.checked(dao.group(groupId)?.draftImages, groupId).filter { it.file != file }
        dao.draftImages(groupId, MessageImages.encode(left))
        if (!dao.mediaReferenced(file)) deleteImage(file)
    }

    /** Keeps [text] as the transcript of the voice draft [file]. */
    suspend fun editVoice(groupId: Long, file: String, text: String?, epoch: Long) {
        current(epoch)
        val raw = dao.group(groupId)?.draftAudio
        val draft = GroupVoiceRules.draft(raw, groupId)?.takeIf { it.file == file } ?: error("语音草稿已变化，请重新打开")
        val next = draft.copy(text = text.orEmpty().take(GroupChatRules.MAX_TEXT), error = null)
        check(dao.draftAudio(groupId, raw, GroupVoiceRules.encode(next)) == 1) { "语音草稿已变化，请重新打开" }
    }

    suspend fun removeVoice(groupId: Long, file: String, epoch: Long) {
        current(epoch)
        val raw = dao.group(groupId)?.draftAudio
        check(GroupVoiceRules.draft(raw, groupId)?.file == file && dao.draftAudio(groupId, raw, null) == 1) { "语音草稿已变化，请重新打开" }
        if (!dao.mediaReferenced(file)) deleteImage(file)
    }

    /** Keeps a new recording as the group's voice draft, then transcribes it. */
    suspend fun saveVoice(groupId: Long, clip: MessageAudio, epoch: Long) {
        current(epoch)
        GroupVoiceRules.requireFile(clip, groupId, images.file(clip.file))
        if (dao.draftAudio(groupId, null, GroupVoiceRules.encode(GroupVoiceDraft(clip.file, clip.ms))) != 1) {
            deleteImage(clip.file)
            error("已经有一段语音草稿了")
        }
        retryVoice(groupId, clip.file, epoch)
    }

    /** Transcribes the voice draft [file] again; a failure stays on the draft for the composer to show. */
    suspend fun retryVoice(groupId: Long, file: String, epoch: Long) {
        current(epoch)
        val raw = dao.group(groupId)?.draftAudio
        val draft = GroupVoiceRules.draft(raw, groupId)?.takeIf { it.file == file } ?: error("语音草稿已变化，请重新打开")
        _transcribing.update { it + groupId }
        try {
            val next = try {
                draft.copy(text = GroupVoiceTranscription.run { transcribeVoiceFile(this, settings.current(), file) }, error = null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                draft.copy(error = GroupVoiceRules.failure((e as? SpeechException)?.category?.removePrefix("http_")?.toIntOrNull()))
            }
            dao.draftAudio(groupId, raw, GroupVoiceRules.encode(next))
        } finally {
            _transcribing.update { it - groupId }
        }
    }

    suspend fun transcribeVoice(baseUrl: String, model: String, file: File): String = transcriber.transcribe(baseUrl, model, file)

    /** Speaks [text] in the voice [settings] name: the audio and its MIME type. */
    suspend fun synthesizeVoice(settings: AppSettings, text: String): Pair<ByteArray, String> =
        checkNotNull(speaker) { "未配置声音服务" }.sound(settings, text)

    /** Stores a spoken reply's audio under [prefix]. */
    suspend fun storeVoice(text: String, bytes: ByteArray, mime: String, prefix: String): MessageAudio =
        Voice.store(images, bytes, mime, prefix)

    suspend fun updateGroup(groupId: Long, name: String, allowed: Boolean, epoch: Long) {
        current(epoch)
        check(dao.options(groupId, GroupChatRules.title(name), allowed) == 1) { "这个群已不存在" }
    }

    /** Makes [ids] the group's active members (2–4); former members keep their history. */
    suspend fun setMembers(groupId: Long, ids: List<Long>) = db.withTransaction {
        val current = dao.members(groupId)
        val added = ids.filter { id -> current.none { it.companionId == id } }.mapNotNull { id ->
            db.companions().get(id)?.let { ta ->
                GroupMemberEntity(groupId, ta.id, 0, ta.name.ifBlank { "TA" }, ta.avatar, ta.avatarEmoji)
            }
        }
        updateMembership(this, groupId, ids, current, added)
    }

    suspend fun saveSharing(groupId: Long, companionId: Long, enabled: Boolean, grants: List<GroupMemoryGrant>, epoch: Long) {
        current(epoch)
        db.withTransaction { SaveMemorySharingStep(this, groupId, companionId, enabled, grants)() }
    }

    suspend fun saveMemory(groupId: Long, id: Long?, sourceId: Long?, title: String, content: String, epoch: Long) {
        current(epoch)
        val name = GroupMemoryRules.title(title)
        val text = GroupMemoryRules.content(content)
        val now = System.currentTimeMillis()
        db.withTransaction {
            if (id != null) {
                check(dao.editMemory(groupId, id, name, text, now) == 1) { "这条记录已不存在" }
            } else {
                checkNotNull(dao.group(groupId)) { "这个群已不存在" }
                require(dao.memories(groupId).size < GroupMemoryRules.MAX_NOTES) { "小本本最多记 100 条" }
                sourceId?.let { GroupMemoryRules.source(groupId, dao.message(it) ?: error("原消息已不存在")) }
                dao.insertMemory(GroupMemoryEntity(groupId = groupId, title = name, content = text, createdAt = now,
                    updatedAt = now, sourceMessageId = sourceId, sourceKind = if (sourceId != null) "message" else "manual"))
            }
        }
    }

    suspend fun deleteMemory(groupId: Long, id: Long, epoch: Long) {
        current(epoch)
        check(dao.deleteMemory(groupId, id) == 1) { "这条记录已不存在" }
    }

    /** What deleting [selectedId] (or its whole round) removes, read in one transaction. */
    suspend fun deletionPlan(groupId: Long, selectedId: Long, wholeRound: Boolean, epoch: Long, groupCreatedAt: Long): GroupMessageDeletion =
        db.withTransaction {
            current(epoch)
            val group = dao.group(groupId)?.takeIf { it.createdAt == groupCreatedAt } ?: error("这个群已不存在")
            val selected = dao.message(selectedId)?.takeIf { it.groupId == groupId } ?: error("原消息已变化")
            val anchor = if (selected.role == "user") selected
                else selected.turnId?.let { dao.turn(it) }?.let { dao.message(it.userMessageId) } ?: error("原消息已变化")
            val turns = dao.turnsForMessage(groupId, anchor.id)
            val replies = if (turns.isEmpty()) emptyList() else dao.deletionReplies(groupId, turns.map { it.id })
            val notes = dao.notesForMessages(groupId, (listOf(anchor) + replies).map { it.id })
            GroupDeletionRules.plan(group, epoch, selected, anchor, turns, replies, wholeRound, notes)
        }

    suspend fun previewMessageDeletion(groupId: Long, selectedId: Long, wholeRound: Boolean, epoch: Long, groupCreatedAt: Long) =
        deletionPlan(groupId, selectedId, wholeRound, epoch, groupCreatedAt)

    /** Applies an approved plan if nothing changed since, then removes the files no row uses any more. */
    suspend fun deleteMessages(approved: GroupMessageDeletion) {
        db.withTransaction { applyMessageDeletion(approved) }
        deleteUnusedImages(approved.files.filterNot { dao.mediaReferenced(it) })
    }

    // group voice calls: the hold a call keeps on its group, and the rounds it stores
    /** A running group call's hold on [group]: the two [members] in the call and their companions [tas]. */
    class CallLease(val group: ChatGroupEntity, val members: List<GroupMemberEntity>, val tas: List<CompanionEntity>, val owner: Job)

    private var callLease: CallLease? = null

    /** Holds group [id] for a call with [participantIds]; throws while replies run or another call holds it. */
    suspend fun reserveCall(id: Long, participantIds: List<Long>, owner: Job, expectedCreatedAt: Long): CallLease {
        val group = dao.group(id)?.takeIf { it.createdAt == expectedCreatedAt } ?: error("这个群已不存在")
        val roster = dao.members(id)
        GroupCallRules.selected(participantIds, roster.filter { it.active }.map { it.companionId }.toSet())
        val tas = participantIds.map { db.companions().get(it) ?: error("这位 TA 已不存在") }
        return synchronized(jobs) {
            check(callLease == null && jobs[id]?.isActive != true) { "群里还有回复在进行，请稍后再试" }
            CallLease(group, participantIds.map { p -> roster.first { it.companionId == p } }, tas, owner).also { callLease = it }
        }
    }

    fun releaseCall(lease: CallLease) = synchronized(jobs) { if (callLease === lease) callLease = null }

    /** Stores what the user said (or typed) as a turn, with one pending reply per member in [order]. */
    suspend fun callRound(lease: CallLease, words: String, order: List<Long>, typed: Boolean): List<GroupMessageEntity> =
        db.withTransaction {
            val id = lease.group.id
            val at = System.currentTimeMillis()
            val trigger = dao.insertMessage(GroupMessageEntity(
                groupId = id, role = "user", createdAt = at, speakerName = settings.current().userName.ifBlank { "我" },
                content = (if (typed) GroupCallRules.TYPED_LABEL else GroupCallRules.TRANSCRIBED_LABEL) + words,
            ))
            val turn = dao.insertTurn(GroupTurnEntity(groupId = id, userMessageId = trigger, targets = GroupChatRules.encode(order), createdAt = at))
            order.map { companionId ->
                val member = lease.members.first { it.companionId == companionId }
                val slot = GroupMessageEntity(groupId = id, role = "assistant", content = "", createdAt = at, speakerId = companionId,
                    speakerName = member.name, speakerAvatar = member.avatar, speakerEmoji = member.emoji, turnId = turn, status = "pending")
                slot.copy(id = dao.insertMessage(slot))
            }
        }

    /** Settles the round: replies not spoken are cancelled, and the turn ends. */
    suspend fun finishCallRound(lease: CallLease, slots: List<GroupMessageEntity>) {
        if (slots.isNotEmpty() && slots.all { it.groupId == lease.group.id }) finishCallRound(slots)
    }

    /** The member's spoken reply to the call so far, streamed without tools. */
    fun callReply(lease: CallLease, slot: GroupMessageEntity): Flow<ChatEvent> = flow {
        check(dao.beginReply(slot.id) == 1) { "这一轮已结束" }
        val ta = lease.tas.first { it.id == slot.speakerId }
        val model = ta.modelFor(true)
        val history = dao.history(lease.group.id, slot.id, 60).reversed()
        val messages = GroupCallRules.request(
            lease.group, dao.members(lease.group.id), lease.tas.map { it.id }, ta, history,
            settings.current().userName, "", ZonedDateTime.now(), StickerBook(db.stickers().all()),
        )
        emitAll(client.stream(ApiEndpoint(model.baseUrl, secrets.key(model.baseUrl).orEmpty(), model.model), messages))
    }

    /** Keeps what the member has said aloud so far in its reply. */
    suspend fun callSpoken(lease: CallLease, slot: GroupMessageEntity, transcript: String) {
        dao.saveCallTranscript(slot.id, lease.group.id, requireNotNull(slot.speakerId), requireNotNull(slot.turnId), transcript)
    }

    /** Ends the member's reply with what was said aloud. */
    suspend fun saveCallReply(lease: CallLease, entity: GroupMessageEntity, transcript: String, success: Boolean, cancelled: Boolean) {
        if (entity.groupId != lease.group.id) return
        if (dao.message(entity.id)?.status == "pending") dao.beginReply(entity.id)
        dao.finishReply(entity.id, requireNotNull(entity.turnId), transcript,
            if (success) "sent" else if (cancelled) "cancelled" else "failed",
            if (success) null else if (cancelled) "通话这轮已停止" else "这段没能说完")
    }
}
