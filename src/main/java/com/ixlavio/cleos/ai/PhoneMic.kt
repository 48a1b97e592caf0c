package com.ixlavio.cleos.ai

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

/** The phone's microphone: 16 kHz mono 16-bit frames for the call's turn detector. */
class PhoneMic : MicSource {
    private var record: AudioRecord? = null

    @SuppressLint("MissingPermission")
    override fun open(): Boolean {
        val size = AudioRecord.getMinBufferSize(Voice.RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val opened = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, Voice.RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(size, TurnDetector.FRAME * 8))
        if (opened.state != AudioRecord.STATE_INITIALIZED) {
            opened.release()
            return false
        }
        opened.startRecording()
        record = opened
        return true
    }

    override fun read(buffer: ShortArray): Int = record?.read(buffer, 0, buffer.size) ?: -1

    override fun close() {
        record?.let { runCatching { it.stop() }; it.release() }
        record = null
    }
}
