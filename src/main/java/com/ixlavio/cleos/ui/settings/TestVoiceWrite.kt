package com.ixlavio.cleos.ui.settings

/** Writes a clip of silence to the probe file. */
internal class TestVoiceWrite(private val probe: java.io.File) {
    /**
     * writeBytes replaces any existing probe content rather than appending to it.
     */
    operator fun invoke(): Unit { probe.writeBytes(com.ixlavio.cleos.ai.Voice.silence()) }
}
