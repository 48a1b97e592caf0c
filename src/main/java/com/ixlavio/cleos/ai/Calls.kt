package com.ixlavio.cleos.ai

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.ixlavio.cleos.CallService
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.CallRecord
import com.ixlavio.cleos.data.CallRecords
import com.ixlavio.cleos.data.SettingsRepository
import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.data.db.IncomingCallEntity
import com.ixlavio.cleos.data.db.MessageEntity
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The private voice call with one companion: rings, listens, makes out what was said and answers aloud. */
class Calls(
    context: Context,
    val chat: ChatRepository,
    private val db: AppDatabase,
    private val settings: SettingsRepository,
    private val transcriber: Transcriber,
    private val speaker: Speaker,
    private val scope: CoroutineScope,
    private val diagnostic: (String) -> Unit = {},
    /** The microphone a call opens; the phone's unless told otherwise. */
    private val micSource: () -> MicSource = { PhoneMic() },
) {
    private val context = context.applicationContext
    internal val dir = File(context.cacheDir, "call")
    internal val _state = MutableStateFlow<CallState?>(null)
    val state: StateFlow<CallState?> = _state.asStateFlow()
    private val _level = MutableStateFlow(0f)
    /** Loudness of the line (the mic while listening, the companion while speaking), 0..1. */
    val level: StateFlow<Float> = _level.asStateFlow()
    private var job: Job? = null
    @Volatile private var input: CallInput? = null
    @Volatile private var player: CallPlayer? = null
    @Volatile private var turn: Job? = null

    /** What was made out of one turn: the words, or why there are none. */
    class Words(val text: String?, val problem: String? = null)

    /** One sentence ready to say: its sound, or why it has none. */
    class Piece(val words: String, val pcm: FloatArray?, val rate: Int, val why: String?)

    /** Calls the companion of [conversationId], or answers [invitation]; false while another call holds the audio. */
    fun start(conversationId: Long, invitation: IncomingCallEntity? = null): Boolean = synchronized(this) {
        if (job?.isActive == true || !CallAudioOwnership.slot.take(this)) return false
        val session = System.nanoTime()
        _state.value = CallState(conversationId, session = session, incoming = invitation != null, canInterrupt = true)
        job = ownedCallJob(scope, CallAudioOwnership.slot, this, finish = {
            _state.update { if (it?.session != session) it else it.copy(phase = CallPhase.Ended, endedAt = it.endedAt ?: System.currentTimeMillis()) }
            scope.launch { clearState(session) }
        }) {
            try {
                run(session, conversationId, invitation)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                Log.w("Calls", "call failed", cause)
                problem("这次通话没有接通：${cause.message ?: cause.javaClass.simpleName}")
            }
        }
        job!!.start()
        true
    }

    private suspend fun run(session: Long, conversationId: Long, invitation: IncomingCallEntity?) {
        val conversation = requireNotNull(db.conversations().get(conversationId)) { "对话不存在" }
        val ta = requireNotNull(db.companions().get(conversation.companionId)) { "这位 TA 已不存在" }
        _state.update { if (it?.session == session) it.copy(name = ta.name, avatar = ta.avatar, avatarEmoji = ta.avatarEmoji) else it }
        val voice = TaVoices.effective(settings.current(), ta)
        val callId = invitation?.recordId ?: db.messages().insert(MessageEntity(
            conversationId = conversationId, role = "call", content = CallRecords.encode(CallRecord()), createdAt = chat.stamp(),
        ))
        val inputs = CallInput(micSource(), true)
        val sound = CallPlayer()
        val focus = Focus(context) { value ->
            val held = value != CallFocusState.Ready
            inputs.mic.held = held
            sound.held = held
            _state.update { it?.copy(held = held) }
            if (held) interrupt()
            if (value == CallFocusState.Lost) {
                problem("声音已被其他应用接管，通话结束了")
                hangUp()
            }
        }
        input = inputs
        player = sound
        inputs.mic.muted = _state.value?.muted ?: false
        chat.calling = conversationId
        CallService.start(context)
        try {
            runCallLoop(focus, inputs.mic, invitation, conversationId, callId, voice, ta.name, sound, SystemClock.elapsedRealtime(), inputs)
        } finally {
            withContext(NonCancellable + Dispatchers.IO) {
                runCatching { inputs.mic.stop() }
                inputs.close()
                sound.release()
                focus.give()
                input = null
                player = null
                _level.value = 0f
                if (chat.calling == conversationId) chat.calling = null
                // An answered invitation that never got through ends as failed.
                if (invitation != null && _state.value?.answeredAt == null) chat.finishIncoming(invitation)
                CallService.stop(context)
                val ended = System.currentTimeMillis()
                val answeredAt = _state.value?.takeIf { it.session == session }?.answeredAt
                db.messages().get(callId)?.let { row ->
                    val record = CallRecords.decode(row.content) ?: CallRecord()
                    db.messages().setContent(callId, CallRecords.encode(record.copy(
                        answeredAt = record.answeredAt ?: answeredAt, endedAt = ended, incoming = invitation != null,
                        outcome = if (answeredAt != null) "answered" else "cancelled",
                    )))
                }
            }
        }
    }

    fun hangUp() {
        _state.update { it?.copy(phase = CallPhase.Ended, endedAt = it.endedAt ?: System.currentTimeMillis()) }
        input?.mic?.muted = true
        turn?.cancel()
        player?.stop()
        job?.cancel()
    }

    /** Cuts the companion off mid-reply. */
    fun interrupt() {
        turn?.cancel()
        player?.stop()
    }

    fun mute(value: Boolean) {
        input?.mic?.muted = value
        _state.update { it?.copy(muted = value) }
    }

    @Synchronized
    fun setTyping(session: Long, typing: Boolean) {
        val current = _state.value ?: return
        val active = input ?: return
        if (current.session != session || current.answeredAt == null || current.phase == CallPhase.Ended) return
        active.mic.typing = typing
        _state.update { value -> if (value?.session == session) value.copy(typing = typing) else value }
    }

    /** Hands typed words to the call instead of speech; false when they can't be taken now. */
    @Synchronized
    fun sendText(session: Long, text: String): Boolean {
        val words = text.trim()
        val active = input ?: return false
        if (words.isEmpty() || words.length > CallInput.MAX_TEXT) return false
        val current = _state.value ?: return false
        if (current.session != session || !current.typing || current.held || current.phase != CallPhase.Listening) return false
        if (!active.send(words)) return false
        _state.update { if (it?.session == session) it.copy(phase = CallPhase.Thinking, problem = null) else it }
        return true
    }

    internal fun problem(text: String) = _state.update { it?.copy(problem = text) }

    internal fun phase(value: CallPhase) = _state.update {
        if (it == null || it.phase == CallPhase.Ended) it else it.copy(phase = value)
    }

    /** The call is picked up: the clock starts and the record says so. */
    internal suspend fun answered(callId: Long) {
        val now = System.currentTimeMillis()
        _state.update { if (it == null || it.answeredAt != null) it else it.copy(answeredAt = now) }
        db.messages().get(callId)?.let { row ->
            val record = CallRecords.decode(row.content) ?: CallRecord()
            if (record.answeredAt == null) db.messages().setContent(callId, CallRecords.encode(record.copy(answeredAt = now)))
        }
        db.incomingCalls().answered(callId)
        CallService.refresh(context)
    }

    /** Watches the mic and the player: the level, the Hearing phase and a mic that stopped working. */
    internal suspend fun watchCall(mic: CallMic, player: CallPlayer) {
        while (currentCoroutineContext().isActive) {
            val speaking = _state.value?.phase == CallPhase.Speaking
            _level.value = if (speaking) player.level else mic.level
            _state.update {
                when {
                    it == null -> it
                    it.phase == CallPhase.Listening && mic.hearing -> it.copy(phase = CallPhase.Hearing)
                    it.phase == CallPhase.Hearing && !mic.hearing -> it.copy(phase = CallPhase.Listening)
                    else -> it
                }
            }
            if (mic.failed) {
                problem("话筒断开了，电话先挂了")
                hangUp()
                return
            }
            delay(50)
        }
    }

    /** Writes [pcm] as a WAV file and has it transcribed. */
    internal suspend fun makeOut(pcm: ShortArray, settings: AppSettings): Words {
        val file = File(dir, "heard_${System.nanoTime()}.wav")
        return try {
            val text = withContext(Dispatchers.IO) {
                dir.mkdirs()
                val bytes = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
                for (sample in pcm) bytes.putShort(sample)
                file.outputStream().use {
                    it.write(Voice.wavHeader(bytes.array().size))
                    it.write(bytes.array())
                }
                transcriber.transcribe(settings.voiceBaseUrl, settings.voiceModel, file)
            }
            Words(text.trim().ifEmpty { null })
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            Words(null, "没听清：${cause.message ?: cause.javaClass.simpleName}")
        } finally {
            withContext(NonCancellable + Dispatchers.IO) { coroutineScope { deleteFile(file) } }
        }
    }

    /** One sentence synthesized in the companion's voice and decoded to PCM. */
    internal suspend fun voiced(settings: AppSettings, words: String, timing: CallTiming): Piece = try {
        val (bytes, mime) = timing.measure(CallTimingStage.SYNTHESIZE) { speaker.sound(settings, words) }
        val pcm = timing.measure(CallTimingStage.DECODE) { withContext(Dispatchers.IO) { voicedPcm(this@Calls, mime, bytes) } }
        if (pcm == null) Piece(words, null, 0, "声音解不开") else Piece(words, pcm.samples, pcm.rate, null)
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        Piece(words, null, 0, cause.message ?: cause.javaClass.simpleName)
    }

    /** The companion's turn: [instruction] (or the answer to what was just said) written, spoken and stored. */
    internal suspend fun talk(
        conversationId: Long,
        callId: Long,
        settings: AppSettings,
        name: String,
        player: CallPlayer,
        ringing: Job?,
        since: Long,
        instruction: String? = null,
        greeting: Boolean = false,
    ) {
        phase(CallPhase.Thinking)
        coroutineScope {
            // Picking up the ringing call, the companion speaks first, as with a greeting.
            val speaking = launch { speak(conversationId, callId, settings, name, player, ringing, since, instruction, greeting || ringing != null) }
            turn = speaking
            speaking.join()
        }
        turn = null
        // A reply cut off before its first sound still ends the ringing.
        if (ringing != null && ringing.isActive) {
            ringing.cancel()
            player.stop()
            answered(callId)
        }
    }

    internal suspend fun speak(
        conversationId: Long,
        callId: Long,
        settings: AppSettings,
        name: String,
        player: CallPlayer,
        ringing: Job?,
        since: Long,
        instruction: String?,
        greeting: Boolean,
    ) {
        val said = StringBuilder()
        val whole = Ref.BooleanRef()
        val timing = CallTiming(diagnostic, _state.value?.incoming == true, since)
        try {
            speakPlayback(ringing, since, player, conversationId, callId, settings, name, instruction, greeting, said, timing, whole)
        } finally {
            withContext(NonCancellable) { speakFinalLine(player, said, conversationId, callId, whole) }
        }
    }

    internal fun mark(since: Long, what: String) = speakMark(since, what)

    companion object {
        fun speakMark(since: Long, what: String) {
            Log.i("Calls", "timing: $what at +${SystemClock.elapsedRealtime() - since} ms")
        }
    }
}
