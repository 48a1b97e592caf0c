/*
 * Takes and gives back transient audio focus for call playback. Both the system request and the
 * abandon are passed through CallFocusLease, which also reports focus changes through the changed
 * callback. take returns whether focus was granted.
 */
package com.ixlavio.cleos.ai

import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager

class Focus(
    context: Context,
    changed: (CallFocusState) -> Unit,
) {
    private val lease = CallFocusLease(changed)
    /**
     * May be null. take then yields false, because null never equals AUDIOFOCUS_REQUEST_GRANTED.
     */
    private val audio = context.getSystemService(AudioManager::class.java)

    private val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(CallPlayer.ATTRIBUTES)
        .setWillPauseWhenDucked(true)
        .setOnAudioFocusChangeListener { change ->
            when (change) {
                AudioManager.AUDIOFOCUS_GAIN -> lease.change(CallFocusState.Ready)
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> lease.change(CallFocusState.Paused)
                AudioManager.AUDIOFOCUS_LOSS -> lease.change(CallFocusState.Lost)
            }
        }
        .build()

    fun take(): Boolean = lease.take {
        audio?.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    fun give() {
        // Focus is abandoned with the same request object that was used to take it.
        lease.give { audio?.abandonAudioFocusRequest(request) }
    }
}
