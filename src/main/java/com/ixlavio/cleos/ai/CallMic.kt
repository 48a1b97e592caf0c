package com.ixlavio.cleos.ai

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Reads a [MicSource] on a worker thread, runs a [TurnDetector] over it
 * and reports what it hears. Mute, hold and typing act as a gate: while
 * any of them is set, audio is dropped.
 */
class CallMic(
    private val source: MicSource,
    private val onHeard: (MicHeard) -> Unit,
) {
    @Volatile var muted: Boolean = false
        set(v) { synchronized(gate) { if (field != v) { field = v; invalidate() } } }

    @Volatile var held: Boolean = false
        set(v) { synchronized(gate) { if (field != v) { field = v; invalidate() } } }

    @Volatile var typing: Boolean = false
        set(v) { synchronized(gate) { if (field != v) { field = v; invalidate() } } }

    @Volatile var level: Float = 0f
        private set

    @Volatile var hearing: Boolean = false
        private set

    /** True once reading the source failed while it was running. */
    @Volatile var failed: Boolean = false
        private set
    @Volatile private var running = false
    private val gate = Any()
    private val closed = AtomicBoolean(false)
    private var listening = false
    /**
     * Every invalidate bumps this, and events carry the value they were heard under, so a mismatch
     * marks them stale.
     */
    private var interval = 0L
    private var rewind = false
    private var started = false
    private var worker: Thread? = null

    /**
     * Open the source and start the detector thread. Returns false when
     * already started or closed, or when the microphone cannot be opened.
     */
    fun start(): Boolean {
        synchronized(gate) {
            if (started || closed.get()) return false
            started = true
            // Opening is tried only once: closeSource marks the mic closed, so a failed start
            // cannot be retried.
            if (!runCatching { source.open() }.getOrDefault(false)) {
                closeSource()
                return false
            }
            running = true
            worker = thread(start = false, isDaemon = true, name = "call-mic") { loop() }.also { it.start() }
            return true
        }
    }

    /** Start listening for a new turn, rewinding the source first. */
    fun listen() {
        synchronized(gate) {
            invalidate()
            rewind = true
            listening = true
        }
    }

    /** Whether a delivered fragment may still be applied now. */
    fun accepts(event: MicHeard): Boolean =
        synchronized(gate) { running && !muted && !held && !typing && event.interval == interval }

    /** Stop listening and drop the current turn. */
    fun pause() {
        synchronized(gate) { listening = false; invalidate() }
    }

    /** Stop reading, close the source and wait up to a second for the reader thread. */
    @Throws(InterruptedException::class)
    fun stop() {
        val reader: Thread?
        synchronized(gate) {
            running = false
            listening = false
            invalidate()
            reader = worker
        }
        closeSource()
        // The join is skipped when stop runs on the reader itself, such as from onHeard, where
        // joining would only wait out the timeout.
        if (reader != Thread.currentThread()) reader?.join(1000)
    }

    private fun invalidate() {
        interval++
        level = 0f
        hearing = false
    }

    private fun closeSource() {
        if (closed.compareAndSet(false, true)) runCatching { source.close() }
    }

    private fun loop() = try {
        val turn = TurnDetector()
        val frame = ShortArray(TurnDetector.FRAME)
        // An interval is never -1, so the detector is reset on the first pass.
        var judged = -1L
        while (true) {
            if (!running) break
            try {
                // Take the interval, then read outside the lock so setters never wait on a read.
                // The frame is dropped if the interval changed meanwhile.
                val reading = synchronized(gate) {
                    if (judged != interval) { turn.reset(); judged = interval }
                    if (rewind) { source.rewind(); rewind = false }
                    interval
                }
                val n = source.read(frame)
                if (n < 0 || n > frame.size) error("Microphone read failed")
                if (n == 0) continue
                synchronized(gate) {
                    // A mute, pause or stop is not a whole turn, so its
                    // partial audio is dropped with the detector state.
                    if (running && reading == interval && listening && !muted && !held && !typing) {
                        val heard = turn.feed(frame, n)
                        level = turn.level
                        hearing = turn.speaking
                        if (heard is TurnDetector.Ended) {
                            // The turn is over, and nothing more is fed until listen is called
                            // again.
                            listening = false
                            hearing = false
                        }
                        // onHeard runs while holding gate, so it must not wait on anything that
                        // needs gate.
                        if (heard != null) onHeard(MicHeard(interval, heard))
                    }
                }
            } catch (e: Exception) {
                // Errors after running was cleared are not reported as failure.
                synchronized(gate) { if (running) failed = true }
                break
            }
        }
        // Invalidate so that fragments already delivered fail accepts once the loop ends.
        synchronized(gate) { running = false; listening = false; invalidate() }
        closeSource()
    } catch (e: Throwable) {
        synchronized(gate) { running = false; listening = false; invalidate() }
        closeSource()
        throw e
    }
}
