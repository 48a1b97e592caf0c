package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.ChatVersions
import com.ixlavio.cleos.data.ImageStore
import com.ixlavio.cleos.data.InstantLetters
import com.ixlavio.cleos.data.MessageImages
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
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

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

    /** Stores [text] as the user's message in [conversationId]; the reply follows after the quiet window. */
    suspend fun send(conversationId: Long, text: String) {
        saveUserMessage(null, null, emptyList(), null, false, conversationId, text, stamp())
    }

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
        val offered = tools.specs(s.tools, s)
        val usage = mutableListOf<UsageStep>().also { synchronized(lock) { usages[conversationId] = it } }
        live(StreamingReply(conversationId, "", thinking = false))
        val lastUser = db.messages().newest(conversationId, 1).firstOrNull { it.role == "user" }?.content.orEmpty()
        val opened = ToolRouter.detectPrewarmDomains(lastUser, false, false, false, false, emptyList()).toMutableSet()
        try {
            repeat(MAX_ROUNDS) {
                val specs = ToolRouter.selectSpecs(offered, emptyList(), opened)
                val step = step(conversationId, ta, endpoint, history(conversationId, ta, s.userName), specs, usage)
                if (step !is Step.Called) return
                val budget = McpImages.Budget()
                for (call in step.assistant.toolCalls) {
                    live(StreamingReply(conversationId, "", thinking = false, activity = ToolSpecs.byName[call.name]?.activity))
                    val outcome = if (call.name == ToolRouter.OPEN_TOOLS_NAME) {
                        val available = ToolRouter.deferredDomains(offered, emptyList(), opened)
                        val asked = ToolRouter.parseRequestedDomains(call.arguments, available)
                        opened += asked
                        ToolOutcome("已打开：" + asked.joinToString("、") { it.name } + "。现在可以直接调用这些工具。", "打开工具")
                    } else try {
                        tools.run(call, s, conversationId, ta.id)
                    } catch (e: ToolFailure) {
                        ToolOutcome(e.result, e.note)
                    }
                    persistToolOutcome(Ref.ObjectRef<ToolOutcome>().apply { element = outcome }, conversationId, call,
                        false, null, budget, Ref.BooleanRef()) {}
                }
            }
            finish(conversationId, stamp(), "", "这一轮调用工具的次数太多，先停在这里。", true, null, null, false)
        } finally {
            synchronized(lock) { usages.remove(conversationId) }
        }
    }

    /** One model call over [messages]; the stream folds into the live bubble and ends as a [Step]. */
    internal suspend fun step(
        conversationId: Long, ta: CompanionEntity, endpoint: ApiEndpoint, messages: List<ApiMessage>,
        specs: List<ToolSpec>, usage: MutableList<UsageStep>,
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
                .collect(StepFlowCollector(text, thoughtShown, thinkingMs, conversationId, reasoning, true, false,
                    thinkingText, thinkingFrom, calls, this))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.element = e.message ?: e.javaClass.simpleName
        }
        return stepFinish(false, error, calls, text, false, reasoning, this, conversationId, startedAt,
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
            val endpoint = ApiEndpoint(ta.apiBaseUrl, secrets.key(ta.apiBaseUrl).orEmpty(), ta.apiModel)
            val text = StringBuilder()
            val reasoning = StringBuilder()
            val usage = mutableListOf<UsageStep>()
            client.stream(endpoint, history(conversationId, ta, settings.current().userName, plan.prefix), emptyList(),
                ta.deepThinking, SamplingParams(), { usage += it }).collect { event ->
                when (event) {
                    is ChatEvent.Delta -> text.append(event.text)
                    is ChatEvent.Reasoning -> if (event.sendBack) reasoning.append(event.text)
                    is ChatEvent.ToolCalls -> Unit
                }
            }
            val answer = WakeOutput.message(text.toString(), proactive = false)?.takeIf { it.isNotBlank() } ?: return false
            return versions.commit(plan, listOf(MessageEntity(
                conversationId = conversationId, role = "assistant", content = answer, createdAt = plan.root.createdAt,
                reasoning = reasoning.toString().ifEmpty { null },
                usage = MessageUsages.encode(MessageUsage(usage, ta.apiModel)),
            )), "retry", stamp())
        } finally {
            _revising.update { it - conversationId }
        }
    }

    /** The system prompt and the stored conversation as chat messages. */
    private suspend fun history(conversationId: Long, ta: CompanionEntity, userName: String,
                                rows: List<MessageEntity>? = null): List<ApiMessage> {
        val ordered = (rows ?: db.messages().newest(conversationId, HISTORY)).sortedWith(compareBy({ it.createdAt }, { it.id })).takeLast(HISTORY)
        val now = ZonedDateTime.now()
        val system = buildString {
            append("你是").append(ta.name.ifBlank { "TA" }).append("，正在和")
            append(userName.ifBlank { "对方" }).append("用手机聊天。\n")
            if (ta.persona.isNotBlank()) append(ta.persona.trim()).append('\n')
            append("现在是 ").append(now.format(TIME)).append("。像平时聊天一样回复，不要提到自己是模型。")
        }
        return listOf(ApiMessage("system", system)) + ordered.mapNotNull { m ->
            when (m.role) {
                "user" -> ApiMessage("user", m.content,
                    images = MessageImages.decode(m.images).mapNotNull { images.dataUrl(it.file) }, quoted = m.quote)
                "assistant" -> if (m.error != null && m.content.isBlank()) null else
                    ApiMessage("assistant", m.content, ToolCallCodec.decode(m.toolCalls), reasoning = m.reasoning)
                "tool" -> ApiMessage("tool", m.content, toolCallId = m.toolCallId)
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
        scope.launch { images.delete(collectPictures(id)) }
    }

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

        /** Shows [reply] as the live bubble, except on a wake turn. */
        fun stepLive(wake: Boolean, repository: ChatRepository, reply: StreamingReply) {
            if (!wake) repository.live(reply)
        }
    }
}
