/*
 * Renders the full-screen group call from the group call state flow held in the app container, and
 * draws nothing while that state is null. Each recomposition works from one state snapshot: the
 * ended, compact and interrupt flags and the status line are all derived from it. User actions go
 * back to the state's owner through groupCalls calls such as setTyping, sendText, interrupt, mute
 * and hangUp. Apart from the caption state from rememberCallCaptions, the screen itself keeps only
 * the unsent draft and a ticking clock, and it keeps the view awake while it is composed.
 */
package com.ixlavio.cleos.ui.call

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixlavio.cleos.ai.CallPhase
import com.ixlavio.cleos.ai.GroupCallState
import com.ixlavio.cleos.data.CallRecords
import com.ixlavio.cleos.glass.GlassIconButton
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.Avatar
import com.ixlavio.cleos.ui.common.appContainer
import com.ixlavio.cleos.ui.common.avatarLetter
import kotlinx.coroutines.delay

@Composable
fun GroupCallScreen(onMinimize: () -> Unit) {
    val c = appContainer()
    val st by c.groupCalls.state.collectAsStateWithLifecycle()
    // A null state returns before any UI is emitted, so every line below can rely on a non-null
    // snapshot.
    val current: GroupCallState = st ?: return
    val palette = LocalGlassPalette.current
    val ended = current.phase == CallPhase.Ended
    // The caption state is rebuilt from the session, the caption list and the ended flag. The last
    // argument yields the companionId of the member with the lowest position, or null when there
    // are no members.
    val captions = rememberCallCaptions(
        current.session,
        current.captions,
        ended,
        remember(current) {
            // The suspend lambda is remembered per snapshot, so a new instance appears only when
            // the state object changes.
            suspend { current.members.minByOrNull { it.position }?.companionId }
        },
    )
    // 打字或显示字幕时，把成员卡片收成一排小头像。
    val compact = current.typing || captions.visible
    // Interrupting is offered only while a reply is being thought out or spoken; in every other
    // phase null is passed instead of the handler.
    val canCut = current.phase == CallPhase.Thinking ||
        current.phase == CallPhase.Speaking

    // Keyed on the session, so a new call starts with an empty draft, while rememberSaveable keeps
    // the text across configuration changes within the same call.
    var draft by rememberSaveable(current.session) { mutableStateOf("") }
    val keyboard = LocalSoftwareKeyboardController.current

    // 系统返回键：收起通话，不弹窗确认。
    BackHandler(enabled = !ended, onBack = onMinimize)

    // 通话中保持屏幕常亮。
    val view = LocalView.current
    // Keyed on Unit, so the flag is set once when the screen enters composition, and onDispose
    // clears it when the screen leaves.
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // 通话计时：未结束时每 500ms 刷新当前时间。
    LaunchedEffect(current.answeredAt, ended) {
        while (!ended) {
            now.longValue = System.currentTimeMillis()
            delay(500)
        }
    }
    val baseStatus = groupCallStatus(current)
    // A hint is appended only while typing and not held. For example, typing during Speaking
    // yields the base status plus " · 说完可发"; typing while Listening adds nothing.
    val status = when {
        current.typing && !current.held -> baseStatus + when (current.phase) {
            CallPhase.Speaking -> " · 说完可发"
            CallPhase.Thinking -> " · 稍后可发"
            else -> ""
        }
        else -> baseStatus
    }

    CallPage(
        captions = captions,
        actions = {
            val duringCall = current.answeredAt != null && !ended
            CallInputActions(
                backdrop = it,
                typing = current.typing,
                onToggleTyping = if (!duringCall) {
                    // Typing cannot be toggled before the call is answered or after it ends.
                    null
                } else {
                    {
                        // The keyboard is hidden before typing mode is cleared, so it does not
                        // stay open once the composer is removed.
                        if (current.typing) {
                            keyboard?.hide()
                            c.groupCalls.setTyping(current.session, false)
                        } else {
                            c.groupCalls.setTyping(current.session, true)
                        }
                    }
                },
                onInterrupt = if (canCut) c.groupCalls::interrupt else null,
                interruptLabel = "打断这轮",
            )
        },
        composer = {
            if (current.typing && !ended) {
                Box(Modifier.padding(bottom = 8.dp), contentAlignment = Alignment.TopStart) {
                    CallTextComposer(
                        backdrop = it,
                        draft = draft,
                        onDraftChange = { value -> draft = value },
                        canSend = current.phase == CallPhase.Listening && !current.held,
                        onSend = {
                            if (c.groupCalls.sendText(current.session, draft)) {
                                // The draft is cleared only when sendText reports success, so text
                                // that is rejected stays in the field.
                                draft = ""
                            }
                        },
                    )
                }
            }
        },
        controls = {
            CallControlButtons(
                backdrop = it,
                muted = current.muted,
                enabled = !ended,
                onMute = { c.groupCalls.mute(!current.muted) },
                onHangUp = c.groupCalls::hangUp,
                hangUpDescription = "挂断群通话",
            )
        },
        overlay = {
            GlassIconButton(
                Icons.Rounded.KeyboardArrowDown, contentDescription = "收起群通话",
                onClick = onMinimize, backdrop = it, style = palette.topBar,
                enabled = !ended,
                size = 44.dp,
                modifier = Modifier.align(Alignment.TopStart).statusBarsPadding()
                    .padding(start = 14.dp, top = 8.dp),
            )
            if (!ended && current.answeredAt != null) {
                // Translation controls appear only during an answered call that has not ended.
                CallTranslationButton(
                    ui = captions,
                    backdrop = it,
                    modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding()
                        .padding(top = 8.dp, end = 14.dp),
                )
                // The dialog fills the overlay box and gets the raw caption list alongside the
                // caption UI state.
                CallTranslationDialog(captions, current.captions, true, it, Modifier.matchParentSize())
            }
        },
    ) {
        // When captions are visible the column does not scroll. This gives the weighted caption
        // list at the bottom a bounded height to fill.
        Column(
            modifier = Modifier.fillMaxSize()
                .statusBarsPadding()
                .padding(horizontal = 24.dp)
                .then(
                    if (captions.visible) Modifier else Modifier.verticalScroll(rememberScrollState())
                ),
            verticalArrangement = Arrangement.spacedBy(if (compact) 9.dp else 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(if (compact) 8.dp else 34.dp))
            Text(
                current.title,
                color = palette.content, fontSize = 23.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 40.dp), maxLines = 1,
                overflow = TextOverflow.Ellipsis, softWrap = false,
            )
            // Elapsed time is endedAt, or the ticking now, minus answeredAt, clamped at zero. For
            // example, answeredAt 1000 and now 62000 passes 61000 ms to CallRecords.clock.
            current.answeredAt?.let { answeredAt ->
                Text(
                    CallRecords.clock(((current.endedAt ?: now.longValue) - answeredAt).coerceAtLeast(0)),
                    color = palette.contentSecondary, fontSize = 13.sp,
                )
            }
            // In compact mode each member shrinks to a 38dp avatar. It falls back to the member's
            // emoji, then to a letter from the name with "TA" as the default.
            if (compact && current.members.isNotEmpty()) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    current.members.forEach { m ->
                        Avatar(m.avatar, m.emoji ?: avatarLetter(m.name, "TA"), 38.dp)
                    }
                }
            }
            if (!compact) {
                // 成员区：每人一块玻璃卡，正在说话的成员标「正在说」。
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each card has weight 1f, so all members split the row width equally.
                    current.members.forEach { m ->
                        GlassSurface(
                            modifier = Modifier.weight(1f),
                            style = palette.card,
                            contentPadding = PaddingValues(16.dp),
                        ) {
                            Column(
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Avatar(m.avatar, m.emoji ?: avatarLetter(m.name, "TA"), 64.dp)
                                Text(m.name, color = palette.content, fontSize = 15.sp)
                                // Members other than speakerId show "在这里". The speaker shows "正在说"
                                // in the Speaking phase, "准备声音" while the voice is being prepared,
                                // and "正在想" otherwise. When speakerId matches no one, every card
                                // shows "在这里".
                                val role = when {
                                    current.speakerId != m.companionId -> "在这里"
                                    current.phase == CallPhase.Speaking -> "正在说"
                                    current.preparingVoice -> "准备声音"
                                    else -> "正在想"
                                }
                                Text(role, color = palette.contentSecondary, fontSize = 11.sp)
                            }
                        }
                    }
                }
            }
            // The accessibility description repeats the same composed status, including any typing
            // hint.
            Text(
                status,
                color = palette.contentSecondary, fontSize = 14.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis, softWrap = false,
                modifier = Modifier.semantics { contentDescription = "群通话状态：$status" },
            )
            // A problem message is shown in the error colour only when the state carries one.
            current.problem?.let {
                Text(it, color = palette.error, fontSize = 13.sp)
            }
            // Visible captions take the remaining height. Otherwise a hint is shown, but only
            // during an answered call that has not ended.
            if (captions.visible) {
                CallCaptionList(captions, current.captions, Modifier.weight(1f))
            } else if (!ended && current.answeredAt != null) {
                CallCaptionHint()
            }
            // The turn-taking footer is dropped in compact mode to save vertical space.
            if (!compact) {
                Text(
                    "轮流发言 · 通话文字保留在本群", color = palette.contentSecondary, fontSize = 12.sp,
                )
            }
        }
    }
}
