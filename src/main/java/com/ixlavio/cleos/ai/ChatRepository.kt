package com.ixlavio.cleos.ai

import androidx.room.withTransaction
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.ChatVersions
import com.ixlavio.cleos.data.FeedShare
import com.ixlavio.cleos.data.InteractiveCard
import com.ixlavio.cleos.data.MessageQuote
import com.ixlavio.cleos.data.MessageQuotes
import com.ixlavio.cleos.data.MessageReactions
import com.ixlavio.cleos.data.DiaryBlocks
import com.ixlavio.cleos.data.TaPhoneProfiles
import com.ixlavio.cleos.data.InstantLetterData
import com.ixlavio.cleos.data.McpServer
import com.ixlavio.cleos.data.McpServers
import com.ixlavio.cleos.data.MessageAudio
import com.ixlavio.cleos.data.MessageAudios
import com.ixlavio.cleos.data.db.WakeActivityEntity
import com.ixlavio.cleos.data.ImageStore
import com.ixlavio.cleos.data.InstantLetters
import com.ixlavio.cleos.data.MessageImage
import com.ixlavio.cleos.data.MessageImages
import com.ixlavio.cleos.data.Pats
import com.ixlavio.cleos.data.MessageThought
import com.ixlavio.cleos.data.MessageThoughts
import com.ixlavio.cleos.data.MessageUsage
import com.ixlavio.cleos.data.MessageUsages
import com.ixlavio.cleos.data.SecretStore
import com.ixlavio.cleos.data.SettingsRepository
import com.ixlavio.cleos.data.UsageStep
import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.ConversationEntity
import com.ixlavio.cleos.data.db.MessageEntity
import com.ixlavio.cleos.data.db.StickerEntity
import java.util.UUID
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The one-to-one chat: stores the user's messages, runs the companion's streamed reply (with tool
 * rounds) and keeps the live bubble of each conversation in [streaming].
 */
class ChatRepository(
    val db: AppDatabase,
    val settings: SettingsRepository,
    private val secrets: SecretStore,
    private val client: ChatClient,
    val images: ImageStore,
    private val tools: ToolBox = ToolBox(db),
    val instantLetterSender: InstantLetters = InstantLetters(db, settings),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val transcriber: Transcriber? = null,
    private val speaker: Speaker? = null,
    private val groups: (() -> GroupChatRepository)? = null,
    private val mcp: McpClient? = null,
    private val mcpServers: McpServers? = null,
) {
    val versions = ChatVersions(db)

    /** Guards [sends] and the pending reply jobs. */
    val lock = Any()

    /** Per conversation: when its reply was scheduled (null while none waits). */
    val sends = mutableMapOf<Long, Long?>()
    private val replies = mutableMapOf<Long, Job>()

    /** The conversation a voice call is running in. */
    @Volatile var calling: Long? = null

    private val _streaming = MutableStateFlow<Map<Long, StreamingReply>>(emptyMap())
    val streaming: StateFlow<Map<Long, StreamingReply>> = _streaming.asStateFlow()
    private val _typing = MutableStateFlow<Set<Long>>(emptySet())
    val typingIds: StateFlow<Set<Long>> = _typing.asStateFlow()
    private val _transcribing = MutableStateFlow<Set<Long>>(emptySet())
    val transcribing: StateFlow<Set<Long>> = _transcribing.asStateFlow()
    private val _revising = MutableStateFlow<Set<Long>>(emptySet())
    val revising: StateFlow<Set<Long>> = _revising.asStateFlow()
    private val usages = mutableMapOf<Long, MutableList<UsageStep>>()
    private val asks = mutableMapOf<Long, CompletableDeferred<Answer>>()

    /** The user's answer to a tool call that waits for their yes ([StreamingReply.asking]). */
    enum class Answer { Allow, Deny }

    /** The user answered the ask shown in [conversationId]'s live bubble. */
    fun answerAsk(conversationId: Long, answer: Answer) {
        synchronized(lock) { asks.remove(conversationId) }?.complete(answer)
    }

    /** Speech-to-text of the voice message [id] ([clip]): the transcript becomes its text; false when it failed. */
    suspend fun transcribe(id: Long, clip: MessageAudio): Boolean {
        val s = settings.current()
        _transcribing.update { it + id }
        return try {
            val text = checkNotNull(transcriber) { "未配置转文字服务" }.transcribe(s.voiceBaseUrl, s.voiceModel, images.file(clip.file))
            if (text.isNotBlank()) db.messages().setContent(id, text)
            text.isNotBlank()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        } finally {
            _transcribing.update { it - id }
        }
    }

    /** What one model call ended in. */
    sealed interface Step {
        /** The companion called tools; [assistant] carries them, [messageId] is its stored row. */
        data class Called(val assistant: ApiMessage, val messageId: Long?, val thought: MessageThought?) : Step {
            val message: ApiMessage get() = assistant
            val savedId: Long? get() = messageId
        }
        data class Said(val text: String, val error: String?, val thought: MessageThought? = null, val reasoning: String? = null) : Step
        data class Ended(val success: Boolean) : Step
    }

    fun stamp(): Long = System.currentTimeMillis()

    /** Stores [text] (with the attached [photos]) as the user's message in [conversationId]; the reply follows after the quiet window. */
    suspend fun send(conversationId: Long, text: String, quote: MessageQuote? = null, photos: List<MessageImage> = emptyList()) {
        val share = _stagedShares.value[conversationId]
        _stagedShares.update { it - conversationId }
        saveUserMessage(null, share, photos, quote, false, conversationId, text, stamp())
    }

    /**
     * Sends [sticker] as the user's message: a copy of its picture (deleting the sticker keeps it) with its
     * meaning as the text; the reply follows.
     */
    suspend fun sendSticker(conversationId: Long, sticker: StickerEntity) {
        val copy = "img-" + UUID.randomUUID().toString().replace("-", "") + "." + sticker.file.substringAfterLast('.', "png")
        withContext(Dispatchers.IO) { images.file(sticker.file).copyTo(images.file(copy)) }
        saveUserMessage(null, null, listOf(MessageImage(copy, sticker.width, sticker.height)), null, false,
            conversationId, "[表情：${sticker.description.ifBlank { sticker.name }}]", stamp())
    }

    /** Stores the user's recorded [clip] as a voice message; once it is turned into text the companion answers. */
    suspend fun sendVoice(conversationId: Long, clip: MessageAudio) {
        val id = db.messages().insert(MessageEntity(conversationId = conversationId, role = "user", content = "",
            createdAt = stamp(), audio = MessageAudios.encode(clip)))
        db.conversations().touch(conversationId, stamp())
        if (transcribe(id, clip)) answerSoon(conversationId)
    }

    /** Feed posts waiting in a conversation's composer; the next [send] there carries it. */
    val stagedShares: StateFlow<Map<Long, FeedShare>> get() = _stagedShares.asStateFlow()
    private val _stagedShares = MutableStateFlow<Map<Long, FeedShare>>(emptyMap())

    /** Puts the feed post [share] into [conversationId]'s composer. */
    fun stageFeedShare(conversationId: Long, share: FeedShare) = _stagedShares.update { it + (conversationId to share) }

    /** The user's 「请 TA 写信」: a request the companion may answer with an instant letter. */
    suspend fun requestLetter(conversationId: Long) {
        db.messages().insert(MessageEntity(conversationId = conversationId, role = "user", content = "请给我写一封信。",
            createdAt = stamp(), letterRequested = true))
        db.conversations().touch(conversationId, stamp())
        answerSoon(conversationId)
    }

    /** The user wrote a letter into [conversationId]: the companion answers it after the quiet window. */
    suspend fun answerLetter(conversationId: Long) = answerSoon(conversationId)

    /** The user acted on the interactive card [title]: the event goes to the companion, who replies. */
    suspend fun sendInteractiveCardEvent(conversationId: Long, title: String, event: String) {
        db.messages().insert(MessageEntity(conversationId = conversationId, role = "user",
            content = "[互动卡片「$title」] $event", createdAt = stamp(), note = "互动卡片"))
        db.conversations().touch(conversationId, stamp())
        replyAfterCardEvent(conversationId)
    }

    /**
     * Saves a card's new state: the card message [messageId] of a conversation, or ([conversationId] 0)
     * the card [cardId] pinned on companion [ta]'s home screen.
     */
    fun updateInteractiveCardState(conversationId: Long, ta: Long, cardId: String, stateJson: String, messageId: Long = 0L) {
        scope.launch {
            if (conversationId != 0L) updateCardState(this@ChatRepository, messageId, stateJson)
            else settings.update { s ->
                s.copy(taPhones = s.taPhones + (ta.toString() to TaPhoneProfiles.forTa(s.taPhones, ta).updatePinnedCardState(cardId, stateJson)))
            }
        }
    }

    /** Pins [card] on companion [ta]'s home screen, or takes it down when it is pinned. */
    fun togglePinCard(ta: Long, card: InteractiveCard) {
        scope.launch {
            settings.update { s ->
                val profile = TaPhoneProfiles.forTa(s.taPhones, ta)
                val next = if (profile.pinnedCards.any { it.id == card.id }) profile.unpinCard(card.id) else profile.pinCard(card)
                s.copy(taPhones = s.taPhones + (ta.toString() to next.normalized()))
            }
        }
    }

    /** Starts a group chat [title] with the companions [ids] (in that order); returns its id. */
    suspend fun createGroup(title: String, ids: List<Long>): Long = checkNotNull(groups) { "群聊不可用" }().create(title, ids)

    /** Deletes the group chat [id]. */
    suspend fun deleteGroup(id: Long) = db.groups().delete(id)

    /** Schedules the reply after the companion's quiet window; a newer message restarts it. */
    suspend fun answerSoon(id: Long) {
        val ta = db.conversations().get(id)?.let { db.companions().get(it.companionId) }
        val wait = ReplyWaitRules.seconds(ta?.replyWaitSeconds ?: 3) * 1_000L
        synchronized(lock) {
            replies.remove(id)?.cancel()
            sends[id] = stamp()
            replies[id] = scope.launch {
                delay(wait)
                synchronized(lock) { sends[id] = null }
                reply(id)
            }
        }
    }

    suspend fun isTyping(id: Long): Boolean = id in _typing.value

    fun typing(id: Long, on: Boolean) = _typing.update { if (on) it + id else it - id }

    suspend fun busy(id: Long): Boolean =
        synchronized(lock) { sends[id] != null } || _streaming.value[id]?.finished == false

    /** Runs the companion's reply to what stands in [conversationId], tool rounds included. */
    suspend fun reply(conversationId: Long) {
        val conversation = db.conversations().get(conversationId) ?: return
        val ta = db.companions().get(conversation.companionId) ?: return
        val s = settings.current()
        val endpoint = ApiEndpoint(ta.apiBaseUrl, secrets.key(ta.apiBaseUrl).orEmpty(), ta.apiModel)
        val outside = outside()
        val offered = tools.specs(s.tools, s, ta.incomingCallsEnabled, ta) + outside.map { it.second.spec }
        val usage = mutableListOf<UsageStep>().also { synchronized(lock) { usages[conversationId] = it } }
        live(StreamingReply(conversationId, "", thinking = false))
        val lastUser = db.messages().newest(conversationId, 1).firstOrNull { it.role == "user" }?.content.orEmpty()
        val opened = ToolRouter.detectPrewarmDomains(lastUser, false, false, false, false, outside.map { it.second }).toMutableSet()
        try {
            repeat(MAX_ROUNDS) {
                val specs = ToolRouter.selectSpecs(offered, outside.map { it.second }, opened)
                val step = step(conversationId, ta, endpoint, history(conversationId, ta, s.userName), specs, usage)
                if (step !is Step.Called) return
                if (runCalls(step, offered, opened, s, conversationId, ta, wake = false, outside)) {
                    live(StreamingReply(conversationId, "", thinking = false, finished = true))
                    return
                }
            }
            finish(conversationId, stamp(), "", "这一轮调用工具的次数太多，先停在这里。", true, null, null, false)
        } finally {
            synchronized(lock) { usages.remove(conversationId) }
        }
    }

    /**
     * Runs the tool calls of [step] and stores their results; `open_tools` adds to [opened]. True when the
     * turn ends with them: an instant letter (which answers every call of its step) or a reaction with `finish`.
     */
    private suspend fun runCalls(step: Step.Called, offered: List<ToolSpec>, opened: MutableSet<ToolDomain>,
                                 s: AppSettings, conversationId: Long, ta: CompanionEntity, wake: Boolean,
                                 outside: List<Pair<McpServer, McpTool>> = emptyList()): Boolean {
        step.assistant.toolCalls.firstOrNull { it.name == ToolSpecs.writeInstantLetter.name }?.let { letter ->
            val anchor = if (wake) null else db.messages().newest(conversationId, 30).firstOrNull { it.role == "user" }?.id
            InstantLetterWriter(step, offered.any { it.name == letter.name }, calling?.takeIf { it == conversationId }, this, ta.id,
                anchor, wake, conversationId, "${ta.id}:$conversationId:${letter.id}") {}()
            return true
        }
        val budget = McpImages.Budget()
        for (call in step.assistant.toolCalls) {
            stepLive(wake, this, StreamingReply(conversationId, "", thinking = false, activity = ToolSpecs.byName[call.name]?.activity))
            val outcome = if (call.name == ToolRouter.OPEN_TOOLS_NAME) {
                val available = ToolRouter.deferredDomains(offered, outside.map { it.second }, opened)
                val asked = ToolRouter.parseRequestedDomains(call.arguments, available)
                opened += asked
                ToolOutcome("已打开：" + asked.joinToString("、") { it.name } + "。现在可以直接调用这些工具。", "打开工具")
            } else try {
                val server = outside.firstOrNull { it.second.spec.name == call.name }?.first
                when {
                    server != null -> mcpCall(conversationId, server, call)
                    call.name == ToolSpecs.sendVoice.name -> sendVoice(conversationId, ta, call, s)
                    call.name == ToolSpecs.sendMessage.name -> sendMessage(conversationId, call)
                    else -> tools.run(call, s, conversationId, ta.id)
                }
            } catch (e: ToolFailure) {
                ToolOutcome(e.result, e.note)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ToolOutcome("工具没有调用成功（${e.message ?: e.javaClass.simpleName}）。", "工具出错")
            }
            persistToolOutcome(Ref.ObjectRef<ToolOutcome>().apply { element = outcome }, conversationId, call,
                wake, null, budget, Ref.BooleanRef()) {}
        }
        return step.assistant.toolCalls.any { it.name == ToolSpecs.reactMessage.name &&
            (ToolArgs.parse(it.arguments)?.get("finish") as? JsonPrimitive)?.booleanOrNull == true }
    }

    /** The tools of the user's enabled MCP servers; a server that does not answer offers none. */
    private suspend fun outside(): List<Pair<McpServer, McpTool>> = mcpServers?.servers?.first().orEmpty()
        .filter { it.enabled }.flatMap { server -> runCatching { mcp!!.tools(server) }.getOrDefault(emptyList()).map { server to it } }

    /** Runs an MCP tool; a server set to ask first waits for the user's yes in the live bubble, unless the tool is in its allowed list. */
    private suspend fun mcpCall(conversationId: Long, server: McpServer, call: ToolCall): ToolOutcome {
        if (server.askFirst && call.name !in server.allowed) {
            val answer = CompletableDeferred<Answer>()
            synchronized(lock) { asks[conversationId] = answer }
            live(StreamingReply(conversationId, "", thinking = false, asking = McpAsk(server.name, call.name, call.arguments)))
            val said = try { answer.await() } finally { synchronized(lock) { asks.remove(conversationId) } }
            live(StreamingReply(conversationId, "", thinking = false))
            if (said != Answer.Allow) return ToolOutcome("对方没有同意调用 ${call.name}，没有执行。", "没有同意")
        }
        val result = checkNotNull(mcp).call(server, call.name, ToolArgs.parse(call.arguments) ?: JsonObject(emptyMap()))
        val text = (result["content"] as? JsonArray).orEmpty().mapNotNull { part ->
            (part as? JsonObject)?.takeIf { (it["type"] as? JsonPrimitive)?.content == "text" }?.let { (it["text"] as? JsonPrimitive)?.content }
        }.joinToString("\n")
        return ToolOutcome(text.ifBlank { "工具没有返回文字。" }, "用了 ${server.name} 的 ${call.name}",
            imageResult = result, imageSource = server.name)
    }

    /** send_message: the words land as one more message of the companion; `quote` names the user's line it answers. */
    private suspend fun sendMessage(conversationId: Long, call: ToolCall): ToolOutcome {
        val args = ToolArgs.parse(call.arguments)
        val words = args?.let { ToolArgs.text(it, "text") }?.trim().orEmpty()
        if (words.isEmpty()) throw ToolFailure("text 必填：要发的话。", "缺少内容")
        val quoted = args?.let { ToolArgs.text(it, "quote") }?.trim()?.takeIf { it.isNotEmpty() }?.let { bit ->
            db.messages().newest(conversationId, 50).firstOrNull { it.role == "user" && bit in it.content }
        }
        db.messages().insert(MessageEntity(conversationId = conversationId, role = "assistant", content = words, createdAt = stamp(),
            quote = quoted?.let { MessageQuotes.encode(MessageQuote(it.id, it.role, it.content)) }))
        return ToolOutcome("消息已发出。", "发了消息")
    }

    /** send_voice: the words are spoken in the companion's voice and sent as a voice message. */
    private suspend fun sendVoice(conversationId: Long, ta: CompanionEntity, call: ToolCall, s: AppSettings): ToolOutcome {
        val words = ToolArgs.parse(call.arguments)?.let { ToolArgs.text(it, "text") }?.trim().orEmpty()
        if (words.isEmpty()) throw ToolFailure("text 必填：要说的话。", "缺少内容")
        val voice = TaVoices.effective(s, ta)
        if (speaker == null || !Speech.ready(voice)) throw ToolFailure("声音还没有配置好，没有发出语音。", "语音不可用")
        val (bytes, mime) = try {
            speaker.sound(voice, words)
        } catch (e: SpeechException) {
            throw ToolFailure("声音没有合成（${e.category}），没有发出语音。", "语音没发出")
        }
        val clip = Voice.store(images, bytes, mime, "voice_reply_${conversationId}_")
        db.messages().insert(MessageEntity(conversationId = conversationId, role = "assistant", content = words,
            createdAt = stamp(), audio = MessageAudios.encode(clip)))
        return ToolOutcome("语音已发给对方。", "发了语音")
    }

    /** What a [wake] turn ended in. */
    sealed interface WakeResult {
        /** The companion spoke: [messages] are the rows it sent. */
        data class Sent(val messages: List<MessageEntity>) : WakeResult
        /** The companion chose to stay quiet. */
        data object Quiet : WakeResult
        /** The turn was held back (the conversation or companion is gone, or [wake]'s check said no). */
        data object Held : WakeResult
        data class Failed(val error: String) : WakeResult
    }

    /**
     * A turn the companion starts itself: the model reads the conversation plus [instruction] (not shown to
     * the user) and either speaks or stays quiet; [tool] offers it the tools. [onDone] is asked right before
     * the answer is stored and may still hold it back. Logged as a wake activity of source [pulseKind].
     */
    suspend fun wake(conversationId: Long, instruction: String, tool: Boolean, pulseKind: String,
                     onDone: suspend () -> Boolean): WakeResult {
        val conversation = db.conversations().get(conversationId) ?: return WakeResult.Held
        val ta = db.companions().get(conversation.companionId) ?: return WakeResult.Held
        val s = settings.current()
        val endpoint = ApiEndpoint(ta.apiBaseUrl, secrets.key(ta.apiBaseUrl).orEmpty(), ta.apiModel)
        val activity = db.wakeActivities().insert(WakeActivityEntity(companionId = ta.id, conversationId = conversationId,
            source = pulseKind, startedAt = stamp()))
        val offered = if (tool) tools.specs(s.tools, s, ta = ta) else emptyList()
        val opened = mutableSetOf<ToolDomain>()
        val prompt = ApiMessage("system", instruction + "\n" + WakeOutput.CONTROL_RULE)
        val usage = mutableListOf<UsageStep>()
        var result: WakeResult = WakeResult.Quiet
        try {
            for (round in 0 until MAX_ROUNDS) {
                db.wakeActivities().request(activity)
                val specs = if (tool) ToolRouter.selectSpecs(offered, emptyList(), opened) else emptyList()
                val step = step(conversationId, ta, endpoint, history(conversationId, ta, s.userName) + prompt, specs, usage, wake = true)
                if (step is Step.Called) {
                    val ended = runCalls(step, offered, opened, s, conversationId, ta, wake = true)
                    db.wakeActivities().tools(activity, step.assistant.toolCalls.size, step.assistant.toolCalls.joinToString("、") { it.name })
                    if (ended) break
                    continue
                }
                val said = step as? Step.Said ?: break
                if (said.error != null) { result = WakeResult.Failed(said.error); break }
                val text = WakeOutput.message(said.text, proactive = true)?.takeIf { it.isNotBlank() } ?: break
                if (!onDone()) { result = WakeResult.Held; break }
                val at = stamp()
                val pieces = (if (ta.messageStyle == "natural") NaturalMessageSplitter.split(text) else listOf(text)).filter { it.isNotBlank() }
                result = WakeResult.Sent(pieces.mapIndexed { i, piece ->
                    val row = MessageEntity(conversationId = conversationId, role = "assistant", content = piece, createdAt = at + i,
                        proactive = true, usage = if (i == pieces.lastIndex) MessageUsages.encode(MessageUsage(usage, ta.apiModel)) else null)
                    row.copy(id = db.messages().insert(row))
                })
                db.conversations().touch(conversationId, at)
                break
            }
        } finally {
            val (status, sent) = when (result) {
                is WakeResult.Sent -> WakeActivityEntity.SENT to (result as WakeResult.Sent).messages.size
                WakeResult.Held -> WakeActivityEntity.HELD to 0
                is WakeResult.Failed -> WakeActivityEntity.FAILED to 0
                WakeResult.Quiet -> WakeActivityEntity.QUIET to 0
            }
            db.wakeActivities().finish(activity, status, (result as? WakeResult.Failed)?.error.orEmpty(), sent, stamp())
        }
        return result
    }

    /** One model call over [messages]; the stream folds into the live bubble and ends as a [Step]. */
    internal suspend fun step(
        conversationId: Long, ta: CompanionEntity, endpoint: ApiEndpoint, messages: List<ApiMessage>,
        specs: List<ToolSpec>, usage: MutableList<UsageStep>, wake: Boolean = false,
    ): Step {
        val text = StringBuilder()
        val reasoning = StringBuilder()
        val thinkingText = StringBuilder()
        val thoughtShown = Ref.ObjectRef<String>().apply { element = "" }
        val thinkingMs = Ref.ObjectRef<Long?>()
        val thinkingFrom = Ref.LongRef()
        val calls = Ref.ObjectRef<List<ToolCall>>().apply { element = emptyList() }
        val error = Ref.ObjectRef<String?>()
        val startedAt = stamp()
        try {
            client.stream(endpoint, messages, specs, ta.deepThinking, SamplingParams(), { synchronized(lock) { usage += it } })
                .collect(StepFlowCollector(text, thoughtShown, thinkingMs, conversationId, reasoning, true, wake,
                    thinkingText, thinkingFrom, calls, this))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.element = e.message ?: e.javaClass.simpleName
        }
        return stepFinish(wake, error, calls, text, false, reasoning, this, conversationId, startedAt,
            ta.messageStyle == "natural", thinkingText, thinkingMs, thinkingFrom, thoughtShown)
    }

    /**
     * Asks for a new version of the reply [messageId]: the model answers the conversation before
     * that reply again, and the answer is stored as another version of it.
     */
    suspend fun regenerate(conversationId: Long, messageId: Long): Boolean {
        val display = db.messages().get(messageId) ?: return false
        val plan = versions.prepare(conversationId, display) ?: return false
        val ta = db.conversations().get(conversationId)?.let { db.companions().get(it.companionId) } ?: return false
        _revising.update { it + conversationId }
        try {
            val answer = answer(conversationId, ta, plan.prefix, plan.root.createdAt) ?: return false
            return versions.commit(plan, listOf(answer), "retry", stamp())
        } finally {
            _revising.update { it - conversationId }
        }
    }

    /**
     * Replaces the user's message [messageId] with [text] and answers it again; the old message
     * and its reply stay as a version.
     */
    suspend fun edit(conversationId: Long, messageId: Long, text: String): Boolean {
        val display = db.messages().get(messageId)?.takeIf { it.role == "user" } ?: return false
        val plan = versions.prepare(conversationId, display) ?: return false
        val ta = db.conversations().get(conversationId)?.let { db.companions().get(it.companionId) } ?: return false
        _revising.update { it + conversationId }
        try {
            val replacement = display.copy(id = 0, content = text)
            val answer = answer(conversationId, ta, plan.prefix + replacement, display.createdAt + 1) ?: return false
            val committed = Ref.BooleanRef()
            commitEdit(committed, plan, replacement, listOf(answer))
            return committed.element
        } finally {
            _revising.update { it - conversationId }
        }
    }

    /** The user's reaction [emoji] on message [id]: stuck on, or taken off when it is already there. */
    suspend fun react(id: Long, emoji: String) {
        val message = db.messages().get(id) ?: return
        db.messages().setReactions(id, MessageReactions.toggle(message.reactions, emoji, "user"))
    }

    /**
     * The user throws the companion's line [messageId] back at it: the companion answers that line (the
     * throw itself is not stored; the answer quotes the line). False when no answer came.
     */
    suspend fun quoteInReverse(messageId: Long): Boolean {
        val line = db.messages().get(messageId) ?: return false
        val id = line.conversationId
        val ta = db.conversations().get(id)?.let { db.companions().get(it.companionId) } ?: return false
        val at = stamp()
        val thrown = MessageEntity(conversationId = id, role = "user", content = line.content, createdAt = at)
        _revising.update { it + id }
        val answer = try {
            answer(id, ta, db.messages().newest(id, HISTORY) + thrown, at + 1)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } finally {
            _revising.update { it - id }
        } ?: return false
        db.messages().insert(answer.copy(quote = MessageQuotes.encode(MessageQuote(line.id, line.role, line.content))))
        db.conversations().touch(id, stamp())
        return true
    }

    /** The user grants or declines the companion's pending secret request in message [messageId]. */
    suspend fun answerSecret(messageId: Long, grant: Boolean) {
        val row = db.messages().get(messageId)?.takeIf { it.role == "request" } ?: return
        val request = SecretRequests.decode(row.content)?.takeIf { it.status == SecretRequest.PENDING } ?: return
        db.messages().setContent(row.id, SecretRequests.encode(
            request.copy(status = if (grant) SecretRequest.GRANTED else SecretRequest.DECLINED)))
    }

    /** The companion's answer to [rows] (no tools), as an unsaved row stamped [at]; null when it said nothing. */
    private suspend fun answer(conversationId: Long, ta: CompanionEntity, rows: List<MessageEntity>, at: Long): MessageEntity? {
        val endpoint = ApiEndpoint(ta.apiBaseUrl, secrets.key(ta.apiBaseUrl).orEmpty(), ta.apiModel)
        val text = StringBuilder()
        val reasoning = StringBuilder()
        val usage = mutableListOf<UsageStep>()
        client.stream(endpoint, history(conversationId, ta, settings.current().userName, rows), emptyList(),
            ta.deepThinking, SamplingParams(), { usage += it }).collect { event ->
            when (event) {
                is ChatEvent.Delta -> text.append(event.text)
                is ChatEvent.Reasoning -> if (event.sendBack) reasoning.append(event.text)
                is ChatEvent.ToolCalls -> Unit
            }
        }
        val said = WakeOutput.message(text.toString(), proactive = false)?.takeIf { it.isNotBlank() } ?: return null
        return MessageEntity(
            conversationId = conversationId, role = "assistant", content = said, createdAt = at,
            reasoning = reasoning.toString().ifEmpty { null },
            usage = MessageUsages.encode(MessageUsage(usage, ta.apiModel)),
        )
    }

    /** The system prompt and the stored conversation as chat messages. */
    private suspend fun history(conversationId: Long, ta: CompanionEntity, userName: String,
                                rows: List<MessageEntity>? = null): List<ApiMessage> {
        val ordered = InstantLetterData.resolve((rows ?: db.messages().newest(conversationId, HISTORY))
            .sortedWith(compareBy({ it.createdAt }, { it.id })).takeLast(HISTORY), db.letters().allFor(ta.id), ta.id)
        val now = ZonedDateTime.now()
        // What the companion keeps about itself with its self-state tools, for it to carry on from.
        val own = TaPhoneProfiles.forTa(settings.current().taPhones, ta.id)
        val system = buildString {
            append("你是").append(ta.name.ifBlank { "TA" }).append("，正在和")
            append(userName.ifBlank { "对方" }).append("用手机聊天。\n")
            if (ta.persona.isNotBlank()) append(ta.persona.trim()).append('\n')
            if (own.selfIdentity.isNotBlank()) append("你对自己的认知：").append(own.selfIdentity.trim()).append('\n')
            if (own.moodState.isNotBlank()) append("你此刻的心境：").append(own.moodState).append('\n')
            own.privateThoughts.take(3).forEach { append("你记在内省本里的念头：").append(it.content).append('\n') }
            append("现在是 ").append(now.format(TIME)).append("。像平时聊天一样回复，不要提到自己是模型。")
        }
        return listOf(ApiMessage("system", system)) + ordered.mapNotNull { m ->
            when (m.role) {
                "user" -> ApiMessage("user", m.content,
                    images = MessageImages.decode(m.images).mapNotNull { images.dataUrl(it.file) }, quoted = m.quote)
                "assistant" -> if (m.error != null && m.content.isBlank()) null else
                    ApiMessage("assistant", m.content, ToolCallCodec.decode(m.toolCalls), reasoning = m.reasoning)
                "tool" -> ApiMessage("tool", m.content, toolCallId = m.toolCallId)
                // A pat reaches the companion with what the user says next.
                "pat" -> Pats.decode(m.content)?.takeIf { it.who != Pats.FROM_AI }?.let { ApiMessage("user", Pats.forModel(it)) }
                // A granted secret goes to the companion with what the user says next.
                "request" -> SecretRequests.decode(m.content)?.takeIf { it.status == SecretRequest.GRANTED }
                    ?.let { db.diary().get(it.diaryId) }?.let { entry ->
                        ApiMessage("user", "我同意你看我的小秘密「${entry.title}」：\n" +
                            DiaryBlocks.plainText(DiaryBlocks.decode(entry.blocks)))
                    }
                else -> null
            }
        }
    }

    /** Stores the companion's reply (split into bubbles when [splitParagraphs]) and closes the live bubble. */
    suspend fun finish(
        conversationId: Long, startedAt: Long, text: String, error: String?, closeAiTurn: Boolean,
        thought: MessageThought?, reasoning: String?, splitParagraphs: Boolean,
    ) {
        val pieces = (if (splitParagraphs && error == null) NaturalMessageSplitter.split(text) else listOf(text))
            .filter { it.isNotBlank() }.ifEmpty { listOf(text) }
        val model = db.conversations().get(conversationId)?.let { db.companions().get(it.companionId) }?.apiModel.orEmpty()
        val steps = synchronized(lock) { usages[conversationId]?.toList().orEmpty() }
        var savedId: Long? = null
        pieces.forEachIndexed { i, piece ->
            val last = i == pieces.lastIndex
            savedId = db.messages().insert(MessageEntity(
                conversationId = conversationId, role = "assistant", content = piece, createdAt = startedAt + i,
                error = error.takeIf { last },
                reasoning = reasoning.takeIf { i == 0 },
                thought = thought?.takeIf { i == 0 }?.let { MessageThoughts.encode(it) },
                usage = if (last && steps.isNotEmpty()) MessageUsages.encode(MessageUsage(steps, model)) else null,
            ))
        }
        db.conversations().touch(conversationId, stamp())
        if (closeAiTurn) live(StreamingReply(conversationId, "", thinking = false, savedId = savedId, finished = true, error = error))
    }

    internal fun live(reply: StreamingReply) = _streaming.update { it + (reply.conversationId to reply) }

    /** The conversation to show for companion [ta]: [remembered] when it is [ta]'s, else its latest, else a new one. */
    suspend fun resolveConversation(remembered: Long?, ta: Long): Long {
        remembered?.let { id -> db.conversations().get(id)?.takeIf { it.companionId == ta }?.let { return it.id } }
        return db.conversations().latestFor(ta)?.id ?: newConversation(ta)
    }

    suspend fun newConversation(ta: Long): Long {
        val now = stamp()
        return db.conversations().insert(ConversationEntity(title = "新对话", createdAt = now, updatedAt = now, companionId = ta))
    }

    suspend fun startNewConversation(ta: Long) {
        settings.setCurrentCompanion(ta)
        settings.setCurrentConversation(newConversation(ta))
    }

    fun switchConversation(id: Long, onBack: () -> Unit) {
        scope.launch {
            db.conversations().get(id)?.let { settings.setCurrentCompanion(it.companionId) }
            settings.setCurrentConversation(id)
        }
        onBack()
    }

    /** Opens the conversation holding [message]. */
    fun show(message: MessageEntity) {
        scope.launch {
            db.conversations().get(message.conversationId)?.let { settings.setCurrentCompanion(it.companionId) }
            settings.setCurrentConversation(message.conversationId)
        }
    }


    /** Stops the pending and running replies in the conversations of companion [ta]. */
    suspend fun stopRepliesOf(ta: Long) {
        val ids = db.conversations().idsFor(ta).toSet()
        synchronized(lock) { ids.forEach { id -> replies.remove(id)?.cancel(); sends[id] = null } }
        _streaming.update { map -> map - ids }
    }

    /** Deletes the messages [ids] (a tool-call batch with its results) and their media files. */
    suspend fun deleteMessages(ids: Set<Long>) {
        val conversations = ids.mapNotNull { db.messages().get(it)?.conversationId }.distinct()
        val removed = deleteMessagesRemoved(conversations, ids)
        images.delete(removed.flatMap { MessageImages.decode(it.images).map { image -> image.file } })
    }

    /** Deletes conversation [id] with its messages and their media files. */
    fun deleteConversation(id: Long) {
        synchronized(lock) { replies.remove(id)?.cancel(); sends.remove(id) }
        _streaming.update { it - id }
        scope.launch { images.delete(deleteConversationRows(id)) }
    }

    // calls: the lines of a voice call and the group call's hold on the members' private chats
    /** The conversations held by a running group call; their replies and private calls wait meanwhile. */
    @Volatile private var groupCalling: Set<Long> = emptySet()

    /** Stores one spoken line ([role] "user" or "assistant") of call [callId] in [conversationId]. */
    suspend fun callLine(conversationId: Long, callId: Long, role: String, text: String) {
        db.messages().insert(MessageEntity(conversationId = conversationId, role = role, content = text, createdAt = stamp(), call = callId))
        db.conversations().touch(conversationId, stamp())
    }

    /**
     * The companion's next words in call [callId], streamed without tools: [onToken] on each piece of text,
     * [onSegment] with the text itself. [instruction] (a greeting when [greeting]) steers this turn; blank
     * means answering what was just said. Returns the whole reply.
     */
    suspend fun callReply(
        conversationId: Long, callId: Long, instruction: String, greeting: Boolean,
        onToken: () -> Unit, onSegment: (String) -> Unit,
    ): String {
        val conversation = checkNotNull(db.conversations().get(conversationId)) { "对话不存在" }
        val ta = checkNotNull(db.companions().get(conversation.companionId)) { "这位 TA 已不存在" }
        val model = ta.modelFor(true)
        val endpoint = ApiEndpoint(model.baseUrl, secrets.key(model.baseUrl).orEmpty(), model.model)
        val steer = instruction.ifBlank {
            if (greeting) "（电话刚接通，像平时接电话那样自然地先开口打个招呼，一两句就好。）"
            else "（这是语音通话，对方刚说完。用口语自然地回一两句，不用列表、表情或括号里的动作。）"
        }
        val text = StringBuilder()
        client.stream(endpoint, history(conversationId, ta, settings.current().userName) + ApiMessage("system", steer))
            .collect { event ->
                if (event is ChatEvent.Delta && event.text.isNotEmpty()) {
                    onToken()
                    text.append(event.text)
                    onSegment(event.text)
                }
            }
        return text.toString()
    }

    /** Holds [conversations] for a group call; false while one of them is replying or another group call holds them. */
    fun reserveGroupCall(conversations: Set<Long>): Boolean = synchronized(lock) {
        if (groupCalling.isNotEmpty() || calling in conversations ||
            conversations.any { sends[it] != null || _streaming.value[it]?.finished == false }) return false
        groupCalling = conversations
        true
    }

    fun releaseGroupCall() = synchronized(lock) { groupCalling = emptySet() }

    companion object {
        private const val MAX_ROUNDS = 6
        private const val HISTORY = 60
        private val TIME = DateTimeFormatter.ofPattern("yyyy年M月d日 EEEE HH:mm", Locale.CHINA)

        /** The thinking beat of a step as stored on its message; null when there was none. */
        fun stepThought(thinkingText: StringBuilder, thinkingMs: Ref.ObjectRef<Long?>, thinkingFrom: Ref.LongRef,
                        thoughtShown: Ref.ObjectRef<String>): MessageThought? {
            if (thinkingText.isBlank()) return null
            stepDoneThinking(thinkingText, thinkingMs, thinkingFrom, thoughtShown)
            return MessageThought(thinkingText.toString(), thinkingMs.element ?: 0L)
        }

        /** Closes the thinking beat once: fixes its duration and shows its text. */
        fun stepDoneThinking(thinkingText: StringBuilder, thinkingMs: Ref.ObjectRef<Long?>, thinkingFrom: Ref.LongRef,
                             thoughtShown: Ref.ObjectRef<String>) {
            if (thinkingText.isEmpty() || thinkingMs.element != null) return
            thinkingMs.element = (System.currentTimeMillis() - thinkingFrom.element).coerceAtLeast(0L)
            thoughtShown.element = thinkingText.toString()
        }

        /** Streams [text] into [speech] and says what it releases. */
        fun callStepSpeak(speech: WakeOutput.Speech, say: (String) -> Unit, text: String) {
            speech.append(text).takeIf { it.isNotEmpty() }?.let(say)
        }

        /** Shows [reply] as the live bubble, except on a wake turn. */
        fun stepLive(wake: Boolean, repository: ChatRepository, reply: StreamingReply) {
            if (!wake) repository.live(reply)
        }
    }
}
