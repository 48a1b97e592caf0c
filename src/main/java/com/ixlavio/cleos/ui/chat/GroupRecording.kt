/*
 * Drives hold-to-talk. start checks the enabled state, the configuration and the microphone
 * permission, then opens the recorder on a new file name. move only sets the cancel flag, and end
 * stops the recorder and either delivers the clip or deletes its file. While recording, a ticking
 * effect updates the elapsed time and the input level every 100 ms and forces end at 60 seconds. A
 * lifecycle observer cancels recording on ON_STOP, and all state is keyed on groupId and
 * generation.
 */
package com.ixlavio.cleos.ui.chat

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.ixlavio.cleos.ai.GroupVoiceRules
import com.ixlavio.cleos.data.MessageAudio
import com.ixlavio.cleos.ui.common.appContainer
import java.util.UUID
import kotlinx.coroutines.delay

/**
 * ms is the elapsed time and level the recorder's last input level. start returns true only when
 * recording really began.
 */
internal data class GroupRecording(
    val recording: Boolean,
    val ms: Long,
    val level: Float,
    val cancelling: Boolean,
    val start: () -> Boolean,
    val move: (Boolean) -> Unit,
    val end: (Boolean) -> Unit,
)

/**
 * Hold-to-talk for the group composer: records into the image store under the group's voice
 * prefix and hands the finished clip to [onClip]. Sliding up cancels; clips under 0.8 s are dropped.
 */
@Composable
internal fun rememberGroupRecording(
    groupId: Long,
    generation: Long,
    enabled: Boolean,
    configured: Boolean,
    stopPlayback: () -> Unit,
    onClip: (MessageAudio) -> Unit,
    // The one-to-one chat passes its own recorder (the tab's dispose cancels it) and file prefix.
    recorder: VoiceRecorder = remember(groupId, generation) { VoiceRecorder() },
    prefix: String = GroupVoiceRules.prefix(groupId),
    onProblem: (String) -> Unit,
): GroupRecording {
    val c = appContainer()
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val recording = remember(groupId, generation) { mutableStateOf(false) }
    val cancelling = remember(groupId, generation) { mutableStateOf(false) }
    var startedAt by remember(groupId, generation) { mutableLongStateOf(0L) }
    var ms by remember(groupId, generation) { mutableLongStateOf(0L) }
    var level by remember(groupId, generation) { mutableFloatStateOf(0f) }
    var file by remember(groupId, generation) { mutableStateOf<String?>(null) }
    // Wrapped in rememberUpdatedState so the lambdas and the ticking effect always call the latest
    // callbacks.
    val clip by rememberUpdatedState(onClip)
    val problem by rememberUpdatedState(onProblem)
    // A denied request only reports a problem. A granted one starts nothing, so the user has to
    // press again.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) problem("需要话筒权限才能发语音")
    }
    DisposableEffect(owner, recorder) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) rememberGroupRecordingCancel(recorder, recording, cancelling)
        }
        owner.lifecycle.addObserver(observer)
        GroupRecordingDisposable(owner, observer, recorder, recording, cancelling)
    }
    // end does nothing unless recording, so a 60-second auto-end followed by the finger's release
    // delivers only once.
    val end: (Boolean) -> Unit = { cancel ->
        if (recording.value) {
            recording.value = false
            cancelling.value = false
            // A null length counts as 0, which fails the 800 ms check.
            val length = recorder.stop() ?: 0L
            val name = file
            // Its cancel argument decides, not the cancelling flag. For example, 1200 ms is
            // delivered, while 500 ms is deleted and reported as too short.
            if (name != null && !cancel && length >= 800) {
                clip(MessageAudio(name, length))
            } else {
                name?.let { c.images.file(it).delete() }
                // A cancelled clip is deleted silently; only an uncancelled clip that is too
                // short, or has no file, reports a problem.
                if (!cancel) problem("说话时间太短")
            }
        }
    }
    // The effect restarts each time recording turns on, and the loop exits once it turns off.
    LaunchedEffect(recording.value) {
        while (recording.value) {
            // Elapsed time comes from the wall clock measured from startedAt, not from the
            // recorder.
            ms = System.currentTimeMillis() - startedAt
            level = recorder.level
            // At 60000 ms, end(false) clears recording, so the clip is delivered and the loop
            // stops on its next check.
            if (ms >= 60_000) end(false)
            delay(100)
        }
    }
    val start: () -> Boolean = {
        when {
            // A second start while recording, or while disabled, returns false with no side
            // effects.
            !enabled || recording.value -> false
            !configured -> {
                problem("先在设置里填好「发语音」的转文字服务")
                false
            }
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED -> {
                permission.launch(Manifest.permission.RECORD_AUDIO)
                false
            }
            else -> {
                // Any clip that is playing is stopped before the microphone opens.
                stopPlayback()
                // The name is the prefix, 32 hex characters from a UUID with its dashes removed,
                // and ".wav".
                val name = prefix + UUID.randomUUID().toString().replace("-", "") + ".wav"
                if (recorder.start(c.images.file(name))) {
                    file = name
                    // startedAt is set before recording turns on, so the first tick measures from
                    // now.
                    startedAt = System.currentTimeMillis()
                    ms = 0
                    cancelling.value = false
                    recording.value = true
                    true
                } else {
                    problem("话筒打不开")
                    false
                }
            }
        }
    }
    // move just writes the cancelling flag; end(cancel) takes the final decision from the caller.
    return GroupRecording(recording.value, ms, level, cancelling.value, start, { cancelling.value = it }, end)
}

/** Drops a recording in progress, e.g. when the screen leaves. */
internal fun rememberGroupRecordingCancel(recorder: VoiceRecorder, recording: MutableState<Boolean>, cancelling: MutableState<Boolean>) {
    // Unlike end, this delivers no clip and reports no problem.
    recorder.cancel()
    recording.value = false
    cancelling.value = false
}
