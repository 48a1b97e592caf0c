/*
 * Turns streamed chat events into speech through three coroutines joined by bounded channels: one
 * cuts delta text into sentences, one cleans and synthesizes them, and the calling coroutine plays
 * them in order. Closing each channel in a finally block ends the next stage's loop, and a failure
 * in any stage cancels the whole scope.
 */
package com.ixlavio.cleos.ai

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Speaks a streaming group-call reply so synthesis never waits for the
 * complete reply:
 *
 *  provider stream -> sentence -> synthesize -> play -> next sentence
 *
 * Only two completed sentences may wait for synthesis, and only one
 * synthesized sound may wait for playback.
 */
object GroupCallSpeech {

    /**
     * Cap on the summed length of all delta text. For example, deltas of 500 and 301 characters
     * total 801 and fail.
     */
    private const val SpeechTextChars = 800

    suspend fun <T> play(
        events: Flow<ChatEvent>,
        synthesize: suspend (text: String) -> T,
        play: suspend (sound: T) -> Unit,
        onStart: (text: String) -> Unit,
        onComplete: suspend (text: String) -> Unit,
    ) = coroutineScope {
        val sentences = Channel<String>(2)
        val sounds = Channel<Pair<String, T>>(capacity = 1)
        var spoken = 0

        launch {
            try {
                val cutter = Sentences()
                var total = 0
                events.collect { event ->
                    coroutineContext.ensureActive()
                    when (event) {
                        is ChatEvent.Delta -> {
                            total += event.text.length
                            if (total > SpeechTextChars) {
                                error("这位 TA 说得太长了")
                            }
                            cutter.add(event.text).forEach { sentence ->
                                sentences.send(sentence)
                            }
                        }
                        is ChatEvent.ToolCalls -> {
                            // A tool-call event fails the call only when it carries calls; an
                            // empty list is ignored.
                            if (event.calls.isNotEmpty()) {
                                error("本次通话没有执行工具")
                            }
                        }
                        is ChatEvent.Reasoning -> Unit
                    }
                }
                // Sends whatever text the cutter still holds once the stream ends.
                cutter.end()?.let { sentences.send(it) }
            } finally {
                // Closing here lets the synthesis loop finish even when collection throws.
                sentences.close()
            }
        }

        launch {
            try {
                for (sentence in sentences) {
                    val text = CallSpeech.clean(sentence)
                    // Text that cleans to blank is skipped, so it never counts as spoken.
                    if (text.isNotBlank()) {
                        sounds.send(text to synthesize(text))
                    }
                }
            } finally {
                sounds.close()
            }
        }

        for ((text, sound) in sounds) {
            coroutineContext.ensureActive()
            onStart(text)
            play(sound)
            // Checked again after playback so a cancelled call does not report completion.
            coroutineContext.ensureActive()
            onComplete(text)
            spoken += 1
        }
        // Fails when nothing was played, for example on an empty reply.
        if (spoken <= 0) error("这位 TA 没有返回可播放的话")
    }
}
