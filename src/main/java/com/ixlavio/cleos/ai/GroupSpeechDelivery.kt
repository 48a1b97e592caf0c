/*
 * Turns a member's raw text into a group voice message: it requests synthesized audio under a
 * timeout, saves and validates the clip, then commits it, or commits the words alone when audio is
 * missing, malformed or cannot be stored. The caller supplies request, save, commit and remove as
 * lambdas. Saving and committing run non-cancellably but re-check the caller's job between steps,
 * and a saved file is removed whenever commit did not finish.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.MessageAudio
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.coroutineContext

object GroupSpeechDelivery {
    const val TIMEOUT_MS = 45_000L

    suspend fun deliver(
        raw: String, groupId: Long, speakerId: Long,
        request: suspend (String) -> Pair<ByteArray, String>?,
        save: suspend (String, ByteArray, String) -> MessageAudio,
        commit: suspend (String, GroupSpeechClip?) -> Unit,
        remove: suspend (String) -> Unit,
        timeoutMillis: Long = TIMEOUT_MS,
        onFailure: (String, String) -> Unit = { _, _ -> },
    ): ToolOutcome {
        val words = GroupSpeechRules.words(raw)
        require(groupId > 0 && speakerId > 0 && timeoutMillis > 0)
        // The caller's job is captured here because inside NonCancellable the current job never
        // cancels, so only this handle reveals caller cancellation.
        val parent = coroutineContext.job
        val sound = try {
            // A timeout yields null just like a null reply, so both reach the text-only path as
            // "no_audio".
            withTimeoutOrNull(timeoutMillis) { request(words) }
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            onFailure("request", if (e is SpeechException) e.category else e.javaClass.simpleName); null
        }
        parent.ensureActive()
        if (sound == null || !GroupSpeechRules.sound(sound.first, sound.second)) {
            onFailure(if (sound == null) "no_audio" else "container", if (sound == null) "unavailable" else Speech.extension(sound.second))
            return deliverFallback(parent, commit, words)
        }
        var saved: MessageAudio? = null
        var committed = false
        var commitStarted = false
        try {
            withContext(NonCancellable) {
                parent.ensureActive()
                val audio = save(words, sound.first, sound.second).also { saved = it }
                val clip = GroupSpeechClip(audio.file, audio.ms, words)
                if (!GroupSpeechRules.valid(clip, groupId, speakerId)) {
                    onFailure("metadata", "ms_${audio.ms}")
                }
                // This throws IllegalArgumentException before commitStarted is set, so the catch
                // below takes the store fallback and the finally block removes the saved file.
                require(GroupSpeechRules.valid(clip, groupId, speakerId)) { "语音文件不完整，没有发送" }
                parent.ensureActive()
                commitStarted = true
                commit(words, clip)
                committed = true
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            parent.ensureActive()
            // Once commit has begun, errors propagate instead of falling back, so the words are
            // not committed a second time.
            if (commitStarted) throw e
            onFailure("store", e.javaClass.simpleName)
            return deliverFallback(parent, commit, words)
        } finally {
            // Drop the stored audio file when it never got committed
            if (!committed) saved?.let { withContext(NonCancellable) { remove(it.file) } }
        }
        return ToolOutcome("这条短语音及其文字已保存到本群，实际作者是成员 $speakerId；其他成员只读取文字，不声称听过声音。不要再重复发同一句文字。", "语音已保存")
    }

    private suspend fun deliverFallback(
        parent: Job, commit: suspend (String, GroupSpeechClip?) -> Unit, words: String,
    ): ToolOutcome {
        // A null clip makes commit store only the words.
        withContext(NonCancellable) { parent.ensureActive(); commit(words, null) }
        return ToolOutcome("声音没有合成，原话已作为文字保存在本群；没有发送语音，不要说对方已经听到。", "语音未合成，已保留文字")
    }
}
