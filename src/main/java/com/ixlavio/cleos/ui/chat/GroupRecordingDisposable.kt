/*
 * Compose effect cleanup for group recording: on dispose it detaches the lifecycle observer, then
 * passes the recorder with its recording and cancelling flags to rememberGroupRecordingCancel.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class GroupRecordingDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val recorder: VoiceRecorder,
    private val recording: MutableState<Boolean>,
    private val cancelling: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // Removed before the cancel call, so the observer gets no events from then on.
        owner.lifecycle.removeObserver(observer)
        rememberGroupRecordingCancel(recorder, recording, cancelling)
    }
}
