/*
 * Disposal hook for a DisposableEffect that cancels any running preview job and releases the
 * current player when the effect leaves composition.
 */
package com.ixlavio.cleos.ui.settings

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

private class PreviewDisposer(
    private val previewState: MutableState<Job?>,
    private val playerState: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        previewState.value?.cancel()
        playerState.value?.release()
    }
}
