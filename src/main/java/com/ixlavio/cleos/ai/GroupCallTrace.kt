/*
 * Writes one key=value diagnostic line per lifecycle stage of a group call turn. The round-level
 * trace (member 0) creates per-member traces through member(), which share the sink, clock and
 * request id but start their own timers. measure() wraps a suspending step and logs start, ok,
 * cancelled or failed, then rethrows failures wrapped with their step. model() does the same for a
 * streamed reply and also logs the first non-blank text. The companion maps exceptions to short
 * category codes and to user-facing messages.
 */
package com.ixlavio.cleos.ai

import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Content-safe lifecycle logging for one group call turn. Member traces share
 * the turn's request id while keeping per-member reply stages distinct.
 */
internal class GroupCallTrace(
    private val diagnostic: (String) -> Unit,
    private val clock: () -> Long = System::nanoTime,
    private val requestId: String = UUID.randomUUID().toString().take(8),
    private val member: Int = 0,
) {
    /**
     * Taken at construction, so complete, cancelled, firstPlayback and default failure times count
     * from when this trace (or member trace) was created.
     */
    private val started = clock()
    /**
     * Makes first_audio log at most once per trace, even if playback callbacks race.
     */
    private val firstAudio = AtomicBoolean()

    init {
        // The default id qualifies because a UUID string is lowercase hex and its first 8
        // characters come before any hyphen.
        require(requestId.matches(Regex("[a-f0-9]{8}")) && member in 0..2)
    }

    /**
     * Each call returns a new trace with a fresh start time and first-audio flag.
     */
    fun member(position: Int): GroupCallTrace {
        require(position in 1..2)
        return GroupCallTrace(diagnostic, clock, requestId, position)
    }

    /**
     * Converts nanoseconds to whole milliseconds, floors negatives at 0 and caps at one day; e.g.
     * start 1_000 and now 2_501_000 give 2_500_000 ns, which is 2 ms.
     */
    internal fun ms(start: Long) =
        ((clock() - start).coerceAtLeast(0) / 1_000_000).coerceAtMost(86_400_000)

    private fun record(event: String, step: String, result: String, elapsed: Long, category: String? = null, status: Int? = null) {
        // A throwing diagnostic sink is swallowed so logging never breaks the call.
        runCatching {
            // category and status are appended only when non-null.
            diagnostic("event=$event route=group_call requestId=$requestId member=$member stage=$step result=$result elapsedMs=$elapsed${category?.let { " category=$it" } ?: ""}${status?.let { " status=$it" } ?: ""}")
        }
    }

    fun audio(ms: Long) {
        runCatching {
            diagnostic("event=group_call_audio route=group_call requestId=$requestId audioMs=${ms.coerceIn(0, 60_000)}")
        }
    }

    /**
     * Member 0 reports the whole round; members 1 and 2 report their reply.
     */
    fun complete() = record("group_call_stage", if (member == 0) "round" else "reply", "ok", ms(started))
    fun cancelled() = record("group_call_stage", if (member == 0) "round" else "reply", "cancelled", ms(started))

    fun firstPlayback() {
        if (firstAudio.compareAndSet(false, true))
            record("group_call_stage", "first_audio", "ok", ms(started))
    }

    fun failure(step: GroupCallStep, error: Exception, elapsed: Long = ms(started)) {
        // Unwraps a step wrapper so the category reflects the underlying error.
        val cause = (error as? GroupCallStepException)?.cause as? Exception ?: error
        val event = if (cause is GroupCallInputException) "group_call_input" else "group_call_failure"
        // Store, decode and play failures get fixed categories whatever the cause.
        val category = when (step) {
            GroupCallStep.STORE -> "storage"
            GroupCallStep.DECODE -> "decode_error"
            GroupCallStep.PLAY -> "playback_error"
            else -> category(cause)
        }
        // The status is included only for a ChatException whose status is a valid HTTP code.
        record(event, step.label, "failed", elapsed, category, (cause as? ChatException)?.status?.takeIf { it in 100..599 })
    }

    suspend fun <T> measure(step: GroupCallStep, block: suspend () -> T): T {
        val start = clock()
        record("group_call_stage", step.label, "start", 0)
        return try {
            block().also { record("group_call_stage", step.label, "ok", ms(start)) }
        } catch (e: CancellationException) {
            record("group_call_stage", step.label, "cancelled", ms(start)); throw e
        } catch (e: Exception) {
            failure(step, e, ms(start))
            // Input, persistence and already-wrapped errors pass through as-is, which avoids
            // double wrapping when measure calls are nested.
            throw when (e) {
                is GroupCallInputException, is GroupCallPersistenceException, is GroupCallStepException -> e
                else -> GroupCallStepException(step, e)
            }
        }
    }

    /**
     * The flow is cold, so source and the timer only start when it is collected.
     */
    fun model(source: suspend () -> Flow<ChatEvent>): Flow<ChatEvent> = flow {
        val start = clock()
        var first = true
        // Collection runs inside measure, so the MODEL ok time covers the whole stream.
        measure(GroupCallStep.MODEL) {
            source().collect {
                if (first && it is ChatEvent.Delta && it.text.isNotBlank()) {
                    first = false
                    record("group_call_stage", "first_text", "ok", ms(start))
                }
                emit(it)
            }
        }
    }

    companion object {
        fun category(error: Exception): String {
            // Specific types are checked before the cause is unwrapped; their own codes win.
            if (error is GroupCallInputException)
                return if (error.empty) "empty_transcript" else "transcript_too_long"
            if (error is GroupCallPersistenceException) return "storage"
            if (error is GroupCallTranscriptionTimeoutException || error is java.util.concurrent.TimeoutException)
                return "timeout"
            if (error is ChatException && error.status in 100..599)
                return "http_${error.status}"

            // Only one cause level is inspected, falling back to the error itself.
            val unwrapped = error.cause ?: error
            return when (unwrapped) {
                is java.net.UnknownHostException -> "dns"
                is java.net.SocketTimeoutException -> "timeout"
                is javax.net.ssl.SSLException -> "tls"
                is IOException -> "network"
                else -> when {
                    // Speech categories already shaped like http_NNN or in the allowed set pass
                    // through; any other network_ code collapses to network.
                    error is SpeechException && error.category.matches(Regex("http_[1-5][0-9]{2}")) ->
                        error.category
                    error is SpeechException && error.category in setOf(
                        "empty_audio", "not_audio", "network_timeout", "network_cancelled",
                        "network_closed", "network_eof", "network_reset",
                    ) -> error.category
                    error is SpeechException && error.category.startsWith("network_") -> "network"
                    error is SpeechException -> "speech_error"
                    error is ChatException && error.wrongEndpoint -> "invalid_response"
                    error is ChatException -> "chat_error"
                    else -> "unexpected"
                }
            }
        }

        fun message(step: GroupCallStep, error: Exception): String {
            // Input errors show their own message directly.
            if (error is GroupCallInputException) return error.message.orEmpty()
            val category = category(error)
            return when (step) {
                // Only transcription varies by category; the other steps use fixed messages.
                GroupCallStep.TRANSCRIBE -> when (category) {
                    "http_401", "http_403" -> "转写服务的 Key 不可用，请检查「发语音」设置"
                    "http_429" -> "转写服务暂时繁忙或额度不足，请稍后再说一次"
                    "http_402" -> "转写服务的余额不足，请检查账户"
                    "invalid_response" -> "服务没有返回转写结果，请检查转写接口和模型设置"
                    "timeout" -> "转写等得太久，请再说一次"
                    else -> "这段语音没能转成文字，请再说一次；若反复出现，请检查转写服务与网络"
                }
                GroupCallStep.SYNTHESIZE -> "声音暂时没能生成，先继续其他成员"
                GroupCallStep.DECODE -> "返回的声音暂时无法读取，先继续其他成员"
                GroupCallStep.PLAY -> "这段声音没能完整播放，先继续其他成员"
                GroupCallStep.STORE -> "通话记录没能保存，请结束后重试"
                else -> "模型暂时没能回复，先继续其他成员；可以检查通话模型与网络"
            }
        }
    }
}
