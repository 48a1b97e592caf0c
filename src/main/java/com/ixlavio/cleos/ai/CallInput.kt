package com.ixlavio.cleos.ai

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

/**
 * Input side of a call: heard speech and typed text on separate
 * channels, received together. Without keepPauses only Ended
 * utterances are queued, one at a time; with it every heard event
 * is kept.
 */
class CallInput(source: MicSource, keepPauses: Boolean) {

    /**
     * At capacity 1, an Ended that arrives while another is still unreceived is dropped, because
     * trySend fails on a full channel.
     */
    private val audio = Channel<MicHeard>(
        if (keepPauses) Channel.UNLIMITED else 1
    )
    /**
     * Only one text can wait, so send returns false until it is received.
     */
    private val text = Channel<String>(1)

    /** The microphone feeding this input. */
    val mic = CallMic(source) { heard ->
        // Without keepPauses only finished speech is queued.
        if (keepPauses || heard.heard is TurnDetector.Ended) audio.trySend(heard)
    }

    /** Hand typed text to the loop, held for its next turn. Returns whether it was accepted. */
    fun send(words: String): Boolean = text.trySend(words).isSuccess

    /**
     * The next input: typed text when it has come, otherwise speech,
     * or null after [timeoutMs] with neither.
     */
    suspend fun receive(timeoutMs: Long): CallUtterance? = select {
        // select tries its clauses in order, so waiting text wins over waiting speech.
        text.onReceive { CallUtterance.Text(it) }
        audio.onReceive { CallUtterance.Audio(it) }
        onTimeout(timeoutMs) { null }
    }

    fun close() {
        text.cancel()
        audio.cancel()
    }

    companion object {
        const val MAX_TEXT = 2000
    }
}
