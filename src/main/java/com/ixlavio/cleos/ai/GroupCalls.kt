/*
 * Runs one voice call with a group at a time, in which members answer in turn. start claims the
 * shared audio slot and launches a job that calls run. run reserves the group and the members'
 * private chats, checks the transcription, voice and model settings, takes audio focus, opens the
 * mic and then hands control to runCallLoop. All UI state lives in _state, tagged with a session
 * number so that updates meant for another call are ignored. end, interrupt, mute, setTyping and
 * sendText act on the live mic, player and turn fields, and run's cleanup executes under
 * NonCancellable however it exits.
 */
package com.ixlavio.cleos.ai

import android.content.Context

import com.ixlavio.cleos.CallService
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.SecretStore
import com.ixlavio.cleos.data.SettingsRepository
import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.data.db.GroupMessageEntity

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** 群聊通话，待 TA 逐个接话。 */
class GroupCalls(
    context: Context,
    private val db: AppDatabase,
    internal val groups: GroupChatRepository,
    internal val chat: ChatRepository,
    private val settings: SettingsRepository,
    private val secrets: SecretStore,
    private val transcriber: Transcriber,
    internal val speaker: Speaker,
    private val scope: CoroutineScope,
    internal val diagnostic: (String) -> Unit = {},
) {
    // Keeps the application context, because Focus and CallService receive it for the whole call.
    internal val context = context.applicationContext
    // Temporary WAV files for transcription go here, and transcribe creates the directory on
    // demand.
    internal val dir = File(context.cacheDir, "group-call")
    // A null value means there is no call, and every non-null value carries the session number of
    // its call.
    internal val _state = MutableStateFlow<GroupCallState?>(null)
    val state: StateFlow<GroupCallState?> = _state.asStateFlow()
    /** 麦克风当前音量。 */
    internal val _level = MutableStateFlow(0f)
    val level: StateFlow<Float> = _level.asStateFlow()
    // mic, callInput and player stay null until run creates them, so every caller goes through ?.
    // and a call ended during setup has nothing to touch.
    @Volatile
    internal var mic: CallMic? = null
    @Volatile
    internal var callInput: CallInput? = null
    @Volatile
    internal var player: CallPlayer? = null
    // The current call job; start refuses a new call while it is active.
    private var job: Job? = null
    // The running member turn, which interrupt and end cancel.
    @Volatile
    internal var turn: Job? = null

    /** 开始一场群聊通话；已有通话在进行或声音被占用时返回 false。 */
    fun start(groupId: Long, participants: List<Long>, expectedCreatedAt: Long): Boolean = synchronized(this) {
        // Short-circuit order means the audio slot is never taken when a call is already active,
        // and a failed take leaves everything unchanged.
        if (job?.isActive == true || !CallAudioOwnership.slot.take(this)) return false
        // nanoTime serves as the session number so the finish handler can tell this call's state
        // from a newer call's.
        val session = System.nanoTime()
        _state.value = GroupCallState(session, groupId)
        // On finish, if the state still belongs to this session: a requested hang-up makes
        // takeUnless yield null and clears the state; otherwise the phase becomes Ended, endedAt
        // is kept and speakerId is cleared. Only the Ended case launches clearEndedCall.
        job = ownedCallJob(scope, CallAudioOwnership.slot, this, finish = {
            _state.update { value -> if (value?.session != session) value else value.takeUnless { it.hangUpRequested }?.copy(
                phase = CallPhase.Ended,
                endedAt = value.endedAt ?: System.currentTimeMillis(),
                speakerId = null,
            ) }
            val current = _state.value
            if (current?.session == session) scope.launch { clearEndedCall(this@GroupCalls, session) }
        }) {
            // Cancellation is rethrown so the job ends as cancelled, a setup failure shows its own
            // message, and any other exception shows a generic hint.
            try {
                run(groupId, participants.toList(), expectedCreatedAt)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: GroupCallSetupException) {
                problem(cause.message ?: "请先配置声音服务")
            } catch (cause: Exception) {
                problem("这次通话没有接通，请检查声音、转写和成员模型设置")
            }
        }
        // The result is true once the job is started, and later failures surface as problem text
        // rather than a false result.
        job!!.start()
        true
    }

    // Marking the end as requested makes the finish handler clear the state instead of leaving an
    // Ended screen.
    fun hangUp() = end(requested = true)

    /** 结束整场通话。 */
    internal fun end(requested: Boolean = false) {
        // The state goes to Ended first, and phase() ignores Ended, so later loop updates cannot
        // revive the call. The player is held before it is stopped so nothing resumes, and the job
        // is cancelled last so run's cleanup executes.
        _state.update { it?.copy(
            phase = CallPhase.Ended,
            endedAt = it.endedAt ?: System.currentTimeMillis(),
            hangUpRequested = requested || it.hangUpRequested,
        ) }
        mic?.muted = true
        turn?.cancel()
        player?.held = true
        player?.stop()
        job?.cancel()
    }

    // Stops only the current speaker; the call itself keeps going.
    fun interrupt() {
        turn?.cancel()
        player?.stop()
    }

    fun mute(value: Boolean) {
        mic?.muted = value
        // Storing the flag in the state lets run apply it to a mic created after the button was
        // pressed.
        _state.update { it?.copy(muted = value) }
    }

    @Synchronized
    fun setTyping(session: Long, typing: Boolean) {
        val current = _state.value ?: return
        val active = callInput ?: return
        // The flag is ignored for another session, before the call is answered, or after it has
        // ended.
        if (current.session != session || current.answeredAt == null || current.phase == CallPhase.Ended) return
        active.mic.typing = typing
        _state.update { value -> if (value?.session == session) value.copy(typing = typing) else value }
    }

    // A compare-and-set loop moves the state from Listening to Thinking before sending, and only
    // while typing and not held. Text that trims to empty or is longer than MAX_TEXT is refused.
    // If send fails, the previous state is restored only when nothing else has changed it
    // meanwhile.
    @Synchronized
    fun sendText(session: Long, text: String): Boolean {
        val words = text.trim()
        val active = callInput ?: return false
        if (words.isEmpty() || words.length > CallInput.MAX_TEXT) return false
        while (true) {
            val current = _state.value ?: return false
            if (current.session != session || !current.typing || current.held || current.phase != CallPhase.Listening) return false
            val thinking = current.copy(phase = CallPhase.Thinking, problem = null)
            if (!_state.compareAndSet(current, thinking)) continue
            return if (active.send(words)) true else _state.compareAndSet(thinking, current).let { false }
        }
    }

    // Sets only the message and leaves the phase alone; it does nothing when there is no call.
    internal fun problem(text: String) = _state.update { it?.copy(problem = text) }

    // A failed check becomes GroupCallSetupException, and start shows its message to the user.
    private fun setup(ok: Boolean, message: String) {
        if (!ok) throw GroupCallSetupException(message)
    }

    // A null or Ended state is left untouched. Otherwise the words are added as a caption that is
    // not the user's, and preparingVoice is cleared.
    internal fun phase(value: CallPhase, target: Long? = null, words: String? = null) = _state.update {
        if (it == null || it.phase == CallPhase.Ended) it
        else it.copy(phase = value, speakerId = target, captions = words?.let { text -> it.captions.withCaption(text, user = false) } ?: it.captions, preparingVoice = false)
    }

    private suspend fun run(id: Long, participants: List<Long>, expectedCreatedAt: Long) {
        // These locals record what has been acquired so that cleanup releases only those things.
        var lease: GroupChatRepository.CallLease? = null
        var privateHeld = false
        var audio: CallPlayer? = null
        var microphone: CallMic? = null
        var focus: Focus? = null
        val inputs = CallInput(PhoneMic(), false)
        try {
            val reservation = try {
                groups.reserveCall(
                    id = id,
                    participantIds = participants,
                    owner = currentCoroutineContext().job,
                    expectedCreatedAt = expectedCreatedAt,
                )
            } catch (e: IllegalStateException) {
                // A reservation conflict is turned into a setup failure, keeping its message.
                throw GroupCallSetupException(e.message ?: "群里还有回复在进行，请稍后再试")
            }
            lease = reservation
            val tas = reservation.tas
            // The private chats of every member are reserved, and privateHeld is set only after
            // success so that cleanup releases only what was held.
            val conversations = tas.flatMap { db.conversations().idsFor(it.id) }.toSet()
            setup(chat.reserveGroupCall(conversations), "有一位 TA 正在私聊，请稍后再试")
            privateHeld = true

            // Checks run in this order: transcription URL and model, then its key, then for each
            // member the voice, the voice platform key and the chat model with its key. The first
            // failure stops the call.
            val base = settings.current()
            setup(base.voiceBaseUrl.isNotBlank() && base.voiceModel.isNotBlank(), "请先在设置 › 发语音里配好转写服务与 Key")
            setup(!secrets.key(base.voiceBaseUrl).isNullOrBlank(), "请先在设置 › 发语音里配好转写服务与 Key")
            val voices = tas.associate { member ->
                val voice = TaVoices.effective(base, member)
                setup(Speech.ready(voice), "请先在 TA 的声音里为${member.name}配好音色")
                setup(!secrets.key(Speech.keyAddress(voice, requireNotNull(Speech.service(voice)))).isNullOrBlank(), "请先配置声音平台的 Key")
                val chatVoice = member.modelFor(true)
                setup(chatVoice.model.isNotBlank() && !secrets.key(chatVoice.baseUrl).isNullOrBlank(), "请先为${member.name}配置模型与 Key")
                member.id to voice
            }

            // 用占用时读到的群名和成员刷新界面。
            currentCoroutineContext().ensureActive()
            _state.update {
                it?.copy(
                    title = reservation.group.title,
                    members = reservation.members,
                )
            }

            // Publishing the player and mic to the fields lets end, interrupt and mute reach them,
            // and a mute pressed earlier is applied here.
            val sound = CallPlayer()
            audio = sound
            player = sound
            val mic = inputs.mic
            microphone = mic
            this.mic = mic
            mic.muted = _state.value?.muted ?: false
            callInput = inputs
            // Any focus state other than Ready holds the mic and player and stops playback. Lost
            // also ends the call with a message, while other held states interrupt the current
            // turn.
            focus = Focus(context) { value ->
                val held = value != CallFocusState.Ready
                mic.held = held
                sound.held = held
                _state.update { it?.copy(held = held) }
                if (held) sound.stop()
                if (value == CallFocusState.Lost) {
                    problem("声音已被其他应用接管，通话结束了")
                    end()
                } else if (held) interrupt()
            }
            CallService.start(context)
            setup(focus.take(), "暂时拿不到声音，请结束其他通话后再试")
            // A hang-up during the focus request stops setup here, before the mic opens.
            currentCoroutineContext().ensureActive()

            setup(mic.start(), "话筒打不开，可能正被别的应用占用")
            // answeredAt marks the call as connected, and setTyping requires it.
            _state.update { it?.copy(answeredAt = System.currentTimeMillis()) }
            CallService.refresh(context)
            // coroutineScope makes run wait for every child the loop launches.
            coroutineScope {
                runCallLoop(participants, this@GroupCalls, mic, inputs, sound, base, reservation, voices)
            }
        } finally {
            // Cleanup runs NonCancellable on IO so that it completes even after the job has been
            // cancelled.
            withContext(NonCancellable + Dispatchers.IO) {
                runCallCleanup(this@GroupCalls, inputs, lease, privateHeld, microphone, audio, focus)
            }
        }
    }

    internal suspend fun speak(
        lease: GroupChatRepository.CallLease,
        slot: GroupMessageEntity,
        voice: AppSettings,
        audio: CallPlayer,
        trace: GroupCallTrace,
    ) {
        val replyText = StringBuilder()
        // The Ref holders are shared with speakOk and speakCallReply so that the finally block
        // sees any partial reply and playback progress.
        val playbackBegun = Ref.ObjectRef<String>().apply { element = "" }
        val success = Ref.BooleanRef()
        val cancelled = Ref.BooleanRef()
        try {
            phase(CallPhase.Thinking, slot.speakerId)
            // A timeout yields null and an unfinished reply yields false; both count as not
            // completed, are traced as a REPLY failure and pass the turn on to the next member.
            val completed = withTimeoutOrNull(GroupCallRules.MEMBER_TIMEOUT_MS) {
                speakOk(
                    trace = trace,
                    calls = this@GroupCalls,
                    lease = lease,
                    slot = slot,
                    voice = voice,
                    audio = audio,
                    unfinished = playbackBegun,
                    completed = replyText,
                )
            } ?: false
            success.element = completed
            if (!completed) {
                trace.failure(GroupCallStep.REPLY, TimeoutException())
                problem("${slot.speakerName}这边等待太久，先请下一位接话")
            }
        } catch (cause: CancellationException) {
            trace.cancelled()
            cancelled.element = true
            throw cause
        } catch (cause: GroupCallPersistenceException) {
            throw cause
        } catch (cause: GroupCallStepException) {
            problem("${slot.speakerName}：${GroupCallTrace.message(cause.step, cause.cause as Exception)}")
        } catch (cause: Exception) {
            trace.failure(GroupCallStep.REPLY, cause)
            problem("${slot.speakerName}这段声音没能说完，先继续其他成员")
        } finally {
            // The reply is finalized even when the turn was cancelled, using the cancelled and
            // success flags.
            withContext(NonCancellable) {
                speakCallReply(audio, trace, success, this@GroupCalls, lease, slot, replyText, playbackBegun, cancelled)
            }
        }
    }

    internal suspend fun transcribe(samples: ShortArray, voice: AppSettings): String {
        // The nanoTime suffix keeps files from concurrent turns apart.
        val source = File(dir, "heard_${System.nanoTime()}.wav")
        return try {
            withContext(Dispatchers.IO) {
                dir.mkdirs()
                // The data is 16-bit little-endian PCM, two bytes per sample, so 16000 samples
                // give 32000 bytes after the header.
                val pcm = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
                for (sample in samples) pcm.putShort(sample)
                source.outputStream().use {
                    it.write(Voice.wavHeader(pcm.array().size))
                    it.write(pcm.array())
                }
            }
            // Only the text after the first newline is kept; substringAfter returns the whole
            // string when there is no newline.
            GroupCallRules.userWords(transcriber.transcribe(voice.voiceBaseUrl, voice.voiceModel, source)).substringAfter('\n')
        } finally {
            // The WAV file is deleted even on cancellation or failure.
            withContext(NonCancellable + Dispatchers.IO) { deleteTranscript(source) }
        }
    }
}
