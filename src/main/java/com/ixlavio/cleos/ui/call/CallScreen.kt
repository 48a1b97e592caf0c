/*
 * Renders the one-to-one voice call screen from the call flows in the app container, and hands off
 * to the group call screen whenever a group call state exists. CallScreen collects the call state
 * and audio level and derives a talk duration from a ticking clock. It passes slot lambdas for the
 * input actions, text composer, controls and translation overlay into CallPage, whose body lays
 * out the avatar, name, status line and captions. status turns the phase and flags into the status
 * text, and Rings draws circles behind the avatar. Every user action goes back through
 * container.calls; the screen keeps only the hang-up confirm flag, the typed draft and the clock.
 */
package com.ixlavio.cleos.ui.call

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.ai.CallPhase
import com.ixlavio.cleos.ai.CallState
import com.ixlavio.cleos.data.CallRecords
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.Avatar
import com.ixlavio.cleos.ui.common.GlassAlertDialog
import com.ixlavio.cleos.ui.common.appContainer
import com.ixlavio.cleos.ui.common.avatarLetter
import kotlinx.coroutines.delay

/**
 * Full-screen in-call surface for 1v1 voice calls.
 *
 * Defers to [GroupCallScreen] while a group call is active and renders
 * nothing when there is no call.
 */
@Composable
fun CallScreen(onMinimizeGroup: () -> Unit) {
    val container = appContainer()

    // Group calls get their own surface.
    val groupState by container.groupCalls.state.collectAsStateWithLifecycle()
    // Returning here, before anything else is read, means none of the one-to-one flows are
    // collected while a group call state is present.
    if (groupState != null) { GroupCallScreen(onMinimizeGroup); return }

    val state by container.calls.state.collectAsStateWithLifecycle()
    // A null state means there is no call, so nothing below is composed. Because the
    // DisposableEffect is then skipped, it leaves composition and its onDispose resets
    // keepScreenOn.
    val st = state ?: return
    val level by container.calls.level.collectAsStateWithLifecycle()
    val palette = LocalGlassPalette.current
    var showHangUpConfirm by remember { mutableStateOf(false) }
    // Keyed on st.session, so a new call session starts with an empty draft rather than the
    // previous call's text.
    var input by rememberSaveable(st.session) { mutableStateOf("") } // typing-mid-call drafts survive rotation
    val keyboard = LocalSoftwareKeyboardController.current

    val ended = st.phase == CallPhase.Ended
    // The last argument looks up the conversation's companion id in the database; it yields null
    // when no conversation row matches.
    val callUi = rememberCallCaptions(st.session, st.captions, ended) {
        container.db.conversations().get(st.conversationId)?.companionId
    }
    // Back closes the keyboard or asks before hanging up.
    val interceptBack = !ended
    // Interception is turned off once the call has ended, so back then falls through to the
    // default handler.
    BackHandler(enabled = interceptBack) {
        if (st.typing) closeTyping(keyboard, container, st) else showHangUpConfirm = true
    }
    // Keep the screen on for the call's duration.
    val view = LocalView.current
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }

    // The call timer, ticking every 500ms while the call is connected. Keyed on
    // both ends of the interval so it restarts on connect and stops on disconnect.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(st.answeredAt, st.endedAt) {
        // The condition reads the st captured when the effect launched, so it never turns false
        // mid-loop. The loop stops when a change to answeredAt or endedAt cancels and relaunches
        // the effect; a relaunch that already has endedAt set skips the loop.
        while (st.answeredAt != null && st.endedAt == null) {
            now = System.currentTimeMillis()
            delay(500)
        }
    }
    // Null until answered. For example, answeredAt 10_000 and now 75_500 give 65_500 ms; once
    // endedAt is set, the value freezes at endedAt minus answeredAt.
    val talked = st.answeredAt?.let { (st.endedAt ?: now) - it }

    // Interrupt covers Thinking too, not just Speaking.
    val canInterrupt = st.canInterrupt && (st.phase == CallPhase.Thinking || st.phase == CallPhase.Speaking)
    // Null before the call is answered and after it ends. While typing, the action closes the
    // keyboard and turns typing off; otherwise it asks the controller to turn typing on.
    val onTyping = if (st.answeredAt != null && !ended) {
        { if (st.typing) closeTyping(keyboard, container, st) else container.calls.setTyping(st.session, true) }
    } else null
    // A bound reference to the controller's interrupt, or null whenever interrupting is not
    // allowed.
    val onInterrupt = if (canInterrupt) container.calls::interrupt else null

    // With the keyboard up or the live caption stream in view, the status block
    // collapses so the captions keep their room.
    val compact = st.typing || callUi.visible

    // Mute passes the inverse of the current flag, and the hang-up button calls hangUp directly
    // with no confirmation; only back asks first.
    CallPage(
        callUi,
        { wallpaper ->
            CallInputActions(
                wallpaper,
                st.typing,
                onTyping,
                "打断",
                onInterrupt,
            )
        },
        { wallpaper ->
            if (st.typing && !ended) {
                Box(Modifier.padding(bottom = 8.dp), contentAlignment = Alignment.TopStart) {
                    // Sending is enabled only while Listening and not held. The draft is cleared
                    // only when sendText returns true, so a refused send keeps the text.
                    CallTextComposer(
                        wallpaper,
                        input,
                        { input = it },
                        st.phase == CallPhase.Listening && !st.held,
                        { if (container.calls.sendText(st.session, input)) input = "" },
                    )
                }
            }
        },
        { wallpaper ->
            CallControlButtons(
                wallpaper,
                st.muted,
                !ended,
                { container.calls.mute(!st.muted) },
                { container.calls.hangUp() },
            )
        },
        { wallpaper ->
            if (!ended && st.answeredAt != null) {
                CallTranslationButton(
                    callUi,
                    wallpaper,
                    Modifier
                        .align(Alignment.TopEnd)
                        .statusBarsPadding()
                        .padding(top = 8.dp, end = 14.dp),
                )
                // Sized with matchParentSize, so it covers the surrounding box; it is shown only
                // while the call is answered and not ended.
                CallTranslationDialog(
                    callUi,
                    st.captions,
                    false,
                    wallpaper,
                    Modifier.matchParentSize(),
                )
            }
        },
    ) {
        // Short screens can't fit the spacious status layout without clipping.
        val tight = maxHeight < 290.dp
        // Tight implies mid, so short screens always use the compact spacing, even with no
        // keyboard or captions showing.
        val mid = compact || tight
        // The page scrolls only while the caption list is hidden.
        val scroll = if (!callUi.visible) Modifier.verticalScroll(rememberScrollState()) else Modifier
        Column(
            Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 28.dp).then(scroll),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(if (mid) 8.dp else 72.dp))
            // 68dp on tight screens, 88dp when only compact, 116dp in the spacious layout.
            val avatarSize = if (tight) 68.dp else if (mid) 88.dp else 116.dp
            // mid is passed as Rings' compact flag, which shrinks the ring reach from 36dp to 8dp.
            Rings(st, level, avatarSize, mid) {
                // Uses the emoji when present, otherwise a letter derived from the name with the
                // same fallback as the name line.
                Avatar(st.avatar, st.avatarEmoji ?: avatarLetter(st.name, "TA"), avatarSize)
            }
            Spacer(Modifier.height(if (mid) 4.dp else 22.dp))
            Text(st.name.ifEmpty { "TA" }, color = palette.content, fontSize = if (mid) 21.sp else 26.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(if (mid) 4.dp else 8.dp))
            // Kept to one line with an ellipsis, since status strings combine the timer and a
            // phase word.
            Text(status(st, talked), color = palette.contentSecondary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            st.problem?.let { Text(it, color = palette.error, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp)) }
            if (callUi.visible) {
                // The list takes the remaining height by weight, which is why the column's scroll
                // modifier is dropped while it is visible.
                CallCaptionList(callUi, st.captions, Modifier.weight(1f).padding(top = 8.dp))
            } else if (!ended && st.answeredAt != null) {
                CallCaptionHint(Modifier.padding(top = 14.dp))
            }
        }
    }

    // Only the back handler raises this flag. Confirming clears it before hanging up; dismissing
    // only clears it.
    if (showHangUpConfirm) {
        GlassAlertDialog(
            onDismissRequest = { showHangUpConfirm = false },
            confirmButton = {
                TextButton(onClick = { showHangUpConfirm = false; container.calls.hangUp() }) {
                    Text("挂断", color = palette.error)
                }
            },
            dismissButton = { TextButton(onClick = { showHangUpConfirm = false }) { } },
            text = { },
        )
    }
}

/**
 * Hides the keyboard first, then tells the controller that typing is off. With no keyboard
 * controller, only the typing state changes.
 */
private fun closeTyping(keyboard: SoftwareKeyboardController?, container: AppContainer, st: CallState) {
    keyboard?.hide()
    container.calls.setTyping(st.session, false)
}

private fun status(st: CallState, talked: Long?): String {
    // Ringing and Ended return early, so they never get the timer prefix. Every other phase
    // produces a word that is prefixed with the clock once talked is non-null.
    val word = when (st.phase) {
        CallPhase.Ringing -> return "正在呼叫…"
        // After an answered call, this shows the final duration; a call that was never answered
        // gets the plain hung-up text.
        CallPhase.Ended -> return talked?.let { "通话结束 ${CallRecords.clock(it)}" } ?: "已挂断"
        // Checked in priority order: held wins over typing, and typing wins over muted.
        CallPhase.Listening -> when {
            st.held -> "别的应用在出声，先等等"
            st.typing -> "打字模式 · 麦克风已暂停"
            st.muted -> "已静音"
            else -> "在听"
        }
        CallPhase.Hearing -> "在听你说"
        CallPhase.Thinking -> if (st.typing) "正在想 · 稍后可发" else "……"
        CallPhase.Speaking -> "${st.name.ifEmpty { "TA" }}在说" + if (st.typing) " · 说完可发" else ""
    }
    // For example, talked 65_500 while Listening and muted gives the CallRecords.clock text for
    // 65_500, a middle dot, then the muted word.
    return talked?.let { "${CallRecords.clock(it)} · $word" } ?: word
}

/**
 * Rings around the avatar: two expanding echo rings while the call is
 * Ringing, otherwise two discs that swell with the call's audio level.
 */
@Composable
private fun Rings(
    st: CallState,
    level: Float,
    avatarSize: Dp,
    compact: Boolean,
    content: @Composable () -> Unit,
) {
    val palette = LocalGlassPalette.current
    // Eases the raw level toward each new value over 120ms, so the discs don't jump between
    // samples.
    val breath by animateFloatAsState(targetValue = level, animationSpec = tween(120), label = "level")
    val pulse = rememberInfiniteTransition(label = "pulse")
    // Runs 0 to 1 linearly every 1600ms, then restarts at 0.
    val phase by pulse.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(1600, easing = LinearEasing), repeatMode = RepeatMode.Restart),
        label = "beat",
    )
    val ringing = st.phase == CallPhase.Ringing
    val maxRadius = (if (compact) 8.dp else 36.dp)
    // The box leaves room for the largest ring. With a 116dp avatar that is 116 + (36+6)·2 =
    // 200dp; a compact 88dp avatar gives 88 + 14·2 = 116dp.
    val boxSize = avatarSize + (maxRadius + 6.dp) * 2
    Box(Modifier.size(boxSize), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // Rings start 6dp outside the avatar edge; with a 116dp avatar that is a 64dp radius.
            val baseRadius = avatarSize.toPx() / 2f + 6.dp.toPx()
            val maxPx = maxRadius.toPx()
            val color = palette.accent
            if (ringing) {
                repeat(2) { i ->
                    val t = (phase + i * 0.5f) % 1f
                    // Fades linearly from 0.45 at the start to 0 at full reach; t 0.2 gives 0.36.
                    val alpha = (1f - t) * 0.45f
                    val radius = baseRadius + maxPx * t
                    drawCircle(color = color.copy(alpha = alpha), radius = radius, style = Stroke(width = 2.dp.toPx()))
                }
            } else if (st.phase != CallPhase.Ended) {
                // At breath 0 the inner disc is baseRadius and the outer disc is 4dp wider. With
                // maxPx at 36dp, the inner disc overtakes the outer once breath·0.4·36dp exceeds
                // 4dp, at about breath 0.28.
                val inner = baseRadius + breath * maxPx * 0.9f
                drawCircle(color = color.copy(alpha = 0.16f + breath * 0.2f), radius = inner)
                val outer = baseRadius + breath * maxPx * 0.5f + 4.dp.toPx()
                // Drawn after the inner disc, so it paints over it. After the call ends, neither
                // branch runs and only the avatar remains.
                drawCircle(color = color.copy(alpha = 0.1f + breath * 0.12f), radius = outer)
            }
        }
        // Composed after the Canvas, so the avatar draws on top of the rings.
        content()
    }
}
