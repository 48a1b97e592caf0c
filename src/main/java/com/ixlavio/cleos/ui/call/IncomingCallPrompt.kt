/*
 * Shows the incoming-call UI, driven by three flows on the container's incoming-call holder: the
 * pending offer, a problem message and an answer requested from outside. Both a banner tap and a
 * requested answer go through prepare. prepare cancels the incoming notification, then either
 * calls answer at once or parks the invite id and asks for microphone permission. The permission
 * callback then answers or dismisses the invite as failed. The remembered answerInFlight and
 * pendingAfterPermission values are shared by these paths so that only one answer or permission
 * request runs at a time.
 */
package com.ixlavio.cleos.ui.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.ai.IncomingCallOffer
import com.ixlavio.cleos.ui.common.GlassAlertDialog
import com.ixlavio.cleos.ui.common.appContainer
import com.ixlavio.cleos.ui.common.systemMotionEnabled
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The in-app prompt for an incoming call: a top banner to answer or decline the pending invite,
 * plus a dialog for the current incoming-call problem.
 */
@Composable
fun IncomingCallPrompt() {
    val c = appContainer()
    val offer by c.incomingCalls.pending.collectAsStateWithLifecycle()
    val errorText by c.incomingCalls.problem.collectAsStateWithLifecycle()
    val answerWanted by c.incomingCalls.answerRequested.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    // Invite id waiting on the microphone permission result.
    val pendingAfterPermission = remember { mutableStateOf<String?>(null) }
    // Set by answer before accept starts and cleared when accept finishes; while true, prepare and
    // answer return early and the back handler is off.
    val answerInFlight = remember { mutableStateOf(false) }
    val launchPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val inviteId = pendingAfterPermission.value
        // Cleared before branching, so prepare is no longer blocked after the callback, whether
        // permission was granted or denied.
        pendingAfterPermission.value = null
        when {
            // The when has no else, so a result with no parked invite id does nothing.
            granted && inviteId != null -> answer(lifecycle, scope, answerInFlight, c, inviteId)
            inviteId != null -> {
                c.incomingCalls.problem.value = "没有麦克风权限，本次没有接通。"
                // Permission denied: end the invite as failed.
                scope.launch { c.incomingCalls.dismiss(inviteId, "failed") }
            }
        }
    }
    // Read as state so the effect below runs again when the screen reaches RESUMED; a request that
    // arrives while paused is left in place and handled on resume.
    val stage by LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsStateWithLifecycle()
    val id = offer?.invitation?.id
    // A requested answer is consumed only while resumed and only for the invite currently pending.
    LaunchedEffect(answerWanted, id, stage) {
        val wanted = answerWanted ?: return@LaunchedEffect
        if (offer?.invitation?.id != wanted || !stage.isAtLeast(Lifecycle.State.RESUMED)) return@LaunchedEffect
        // Cleared before prepare runs, so a rerun of this effect cannot consume the same request
        // twice; this happens even if prepare then returns early.
        c.incomingCalls.answerRequested.value = null
        prepare(lifecycle, c, context, launchPermission, answerInFlight, pendingAfterPermission, scope, wanted)
    }
    // Keep the last live offer so the banner still has content while it animates out.
    val exitContent = remember { mutableStateOf<IncomingCallOffer?>(null) }
    SideEffect {
        // Runs after each applied composition and skips null, so exitContent always holds the most
        // recent non-null offer.
        if (offer != null) exitContent.value = offer
    }
    // When offer turns null, card falls back to that saved offer, so the banner keeps its text
    // while it slides out.
    val card = offer ?: exitContent.value
    val motion = systemMotionEnabled()
    val shown = remember { MutableTransitionState(false) }
    // Keyed on the invite id: the banner slides in when an offer appears, out when it clears, and
    // the effect reruns when the id changes.
    LaunchedEffect(id) { shown.targetState = offer != null }
    // Off during an answer, so back cannot decline an invite that is being accepted.
    BackHandler(enabled = offer != null && !answerInFlight.value) {
        // Declines with no reason argument, unlike the "failed" reason used when permission is
        // denied.
        offer?.let { o -> scope.launch { c.incomingCalls.dismiss(o.invitation.id) } } // decline
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // A top-anchored banner below the status bar.
        AnimatedVisibility(
            visibleState = shown,
            modifier = Modifier
                .statusBarsPadding()
                .padding(horizontal = 14.dp, vertical = 8.dp),
            enter = if (motion)
                slideInVertically(spring(dampingRatio = 0.9f, stiffness = 420f)) { -it } else
                EnterTransition.None,
            exit = if (motion)
                slideOutVertically(tween(180)) { -it } else
                ExitTransition.None,
        ) {
            // card is null only if no offer has been seen yet.
            val invite = card ?: return@AnimatedVisibility
            // The third argument is true only while the card still matches the live pending
            // invite; it is false for the saved copy shown during the exit animation.
            IncomingCallBanner(
                invite.ta,
                answerInFlight.value,
                offer?.invitation?.id == invite.invitation.id,
                { scope.launch { c.incomingCalls.dismiss(invite.invitation.id) } },
                { prepare(lifecycle, c, context, launchPermission, answerInFlight, pendingAfterPermission, scope, invite.invitation.id) },
            )
        }
    }
    // Shows the current incoming-call problem until dismissed.
    errorText?.let { message ->
        GlassAlertDialog(
            onDismissRequest = { c.incomingCalls.problem.value = null },
            confirmButton = {
                TextButton(onClick = { c.incomingCalls.problem.value = null }) { Text("知道了") }
            },
            title = { Text("来电已无法处理") },
            text = { Text(message) },
        )
    }
}

/**
 * Accepts the invite once, only while started; a failure is reported as a problem message.
 */
private fun answer(
    lifecycle: Lifecycle,
    scope: kotlinx.coroutines.CoroutineScope,
    answerInFlight: MutableState<Boolean>,
    c: AppContainer,
    id: String,
) {
    // Repeated taps while an accept is running return here; so do calls made while the screen is
    // below STARTED.
    if (answerInFlight.value || !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
    answerInFlight.value = true
    scope.launch {
        try {
            c.incomingCalls.accept(id)
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the scope, for example when the prompt leaves
            // composition, is not reported as a problem.
            throw e
        } catch (_: Exception) {
            c.incomingCalls.problem.value = "暂时无法接通，请稍后再试。"
        } finally {
            // Runs on success, failure and cancellation alike, so the banner and the back handler
            // are always released.
            answerInFlight.value = false
        }
    }
}

/**
 * Shared entry point for the banner's answer button and for requested answers; it asks for
 * permission at most once per attempt.
 */
private fun prepare(
    lifecycle: Lifecycle,
    c: AppContainer,
    context: Context,
    launchPermission: ManagedActivityResultLauncher<String, Boolean>,
    answerInFlight: MutableState<Boolean>,
    pendingAfterPermission: MutableState<String?>,
    scope: kotlinx.coroutines.CoroutineScope,
    id: String,
) {
    // Skip while an answer is running, a permission request is pending, or the screen is not resumed.
    if (answerInFlight.value || pendingAfterPermission.value != null || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
    // Stop the incoming-call notification before answering.
    c.notifier.cancelIncoming()
    // If the permission is already held, it answers in this same call and no permission dialog is
    // shown.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        answer(lifecycle, scope, answerInFlight, c, id)
    } else {
        // Stored before the launch so the result callback can find the invite; until that callback
        // clears it, further prepare calls return early.
        pendingAfterPermission.value = id
        launchPermission.launch(Manifest.permission.RECORD_AUDIO)
    }
}
