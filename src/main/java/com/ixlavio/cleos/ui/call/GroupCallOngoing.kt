/*
 * Draws a small draggable floating button that leads back to an ongoing group call and shows a
 * one-line status for it. groupCallStatus turns the call state into that status text, and
 * GroupCallOngoing shows it under a fixed title. The button sits inside the safe-drawing and
 * keyboard insets. Its position is kept as two saved fractions, which are multiplied by the free
 * space on each layout. Drags change those fractions, and the button's measured size feeds back
 * into the free space.
 */
package com.ixlavio.cleos.ui.call

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixlavio.cleos.ai.CallPhase
import com.ixlavio.cleos.ai.GroupCallState
import com.ixlavio.cleos.glass.GlassButton
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.glass.LocalWallpaperBackdrop

import kotlin.math.roundToInt

/**
 * The branches are checked in order, so earlier states win. Ended beats held, held beats Ringing,
 * and typing beats muted. The typing and muted branches are reached only when the phase is not
 * Ended, Ringing, Thinking or Speaking and the call is not held. For example, a Thinking phase
 * with speakerId null and typing true gives the first Thinking text, and the same state with
 * typing false gives the second.
 */
fun groupCallStatus(st: GroupCallState): String {
    // If no member's companionId equals speakerId, the name falls back to the fixed "TA" text.
    val speakerName = st.members.firstOrNull { it.companionId == st.speakerId }?.name ?: "TA"
    return when {
        st.phase == CallPhase.Ended -> "通话已结束"
        st.held -> "声音被其他应用占用，正在等候"
        st.phase == CallPhase.Ringing -> "正在接通…"
        // These two branches take Thinking with no speaker id, so speakerName is used only by the
        // later Thinking and Speaking branches.
        st.phase == CallPhase.Thinking && st.speakerId == null && st.typing -> "正在准备接话…"
        st.phase == CallPhase.Thinking && st.speakerId == null -> "正在听清你说的话…"
        st.phase == CallPhase.Thinking && st.preparingVoice -> "${speakerName}在准备声音…"
        st.phase == CallPhase.Thinking -> "${speakerName}在想…"
        st.phase == CallPhase.Speaking -> "${speakerName}在说"
        st.typing -> "打字模式 · 麦克风已暂停"
        st.muted -> "话筒已静音"
        st.phase == CallPhase.Hearing -> "在听你说"
        else -> "说句话，停一下大家就会接话"
    }
}

@Composable
fun GroupCallOngoing(st: GroupCallState, onOpen: () -> Unit) {
    val p = LocalGlassPalette.current
    // Position stored as fractions (0..1) of the free space, so it survives resizes
    val x = rememberSaveable(st.session) { mutableFloatStateOf(1f) }
    val y = rememberSaveable(st.session) { mutableFloatStateOf(0.18f) }
    // The size starts at zero and is not saved. Until onSizeChanged reports the real size, the
    // free space equals the full constraints.
    var size by remember { mutableStateOf(IntSize.Zero) }
    val status = groupCallStatus(st)
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing.union(WindowInsets.ime))
            .padding(12.dp),
    ) {
        // The free space is the maximum size minus the button size, clamped at zero. For example,
        // a maxWidth of 1000px and a button 360px wide give travelX 640, so x = 1 puts the
        // button's left edge at 640px and its right edge at the padded right side.
        val travelX = (constraints.maxWidth - size.width).coerceAtLeast(0).toFloat()
        val travelY = (constraints.maxHeight - size.height).coerceAtLeast(0).toFloat()
        GlassButton(
            onClick = onOpen,
            backdrop = LocalWallpaperBackdrop.current,
            modifier = Modifier
                .offset { IntOffset((x.floatValue * travelX).roundToInt(), (y.floatValue * travelY).roundToInt()) }
                .widthIn(max = 144.dp)
                .heightIn(min = 48.dp)
                .onSizeChanged { size = it }
                .pointerInput(st.session, travelX, travelY) {
                    // pointerInput is keyed on the session and both travel values, so this
                    // detector restarts with the current travel whenever the layout changes.
                    detectDragGestures { change, drag ->
                        change.consume()
                        // Pixel drag is divided by travel to get a change in fraction. For
                        // example, dragging -64px with travelX 640 lowers x by 0.1. The result is
                        // clamped to 0..1, and when travel is zero the old value is kept instead
                        // of dividing by zero.
                        x.floatValue = if (travelX > 0f) (x.floatValue + drag.x / travelX).coerceIn(0f, 1f) else x.floatValue
                        y.floatValue = if (travelY > 0f) (y.floatValue + drag.y / travelY).coerceIn(0f, 1f) else y.floatValue
                    }
                }
                .semantics { contentDescription = "返回群通话"; stateDescription = "${st.title}，$status" },
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 7.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The icons have no description because the button's semantics already give one.
                Icon(Icons.Rounded.Call, null, Modifier.size(18.dp), p.content)
                // The weighted column takes the width left between the two icons. Under the 144dp
                // width cap, long status text is cut off with an ellipsis.
                Column(Modifier.weight(1f)) {
                    Text("群通话", color = p.content, fontSize = 12.sp, lineHeight = 15.sp, maxLines = 1)
                    Text(
                        status,
                        color = p.contentSecondary,
                        fontSize = 10.sp,
                        lineHeight = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Icon(Icons.Rounded.ChevronRight, null, Modifier.size(16.dp), p.contentSecondary)
            }
        }
    }
}
