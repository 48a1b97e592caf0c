package com.ixlavio.cleos.ui.settings

/** Deletes the probe file and reports whether it was removed. */
internal class TestVoiceDelete(private val probe: java.io.File) {
    /**
     * Returns false rather than throwing when the file is absent or undeletable.
     */
    operator fun invoke(): Boolean = probe.delete()
}
