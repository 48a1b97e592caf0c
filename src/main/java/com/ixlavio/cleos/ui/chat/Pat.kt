/*
 * Adds a double-tap "pat" to chat avatars, a pill line under a patted message, and a dialog for
 * editing how a pat is worded. A screen supplies PatActions through LocalPat, and pattable reads
 * it. On double-tap, pattable calls pat(ai) and wobbles the avatar through WIGGLE; a long-press on
 * the AI's avatar calls edit. PatLine renders Pats.line for a record and pops when its count
 * rises. PatDialog edits local drafts of verb, suffix and buzz and passes them to onSave only when
 * confirmed.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixlavio.cleos.data.PatRecord
import com.ixlavio.cleos.data.Pats
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.GlassAlertDialog
import com.ixlavio.cleos.ui.common.GlassSwitch
import com.ixlavio.cleos.ui.common.GlassTextField
import com.ixlavio.cleos.ui.settings.Chip

import kotlinx.coroutines.launch

/**
 * Patting — double-tap an avatar to pat it.
 *
 * Null (the default) means "no patting here": pattable leaves the modifier
 * unchanged.
 */

data class PatActions(
    /** Called on double-tap; `ai` tells whether the AI's avatar was tapped. */
    val pat: (ai: Boolean) -> Unit,
    /** Opens the wording editor; only triggered from the AI's avatar. */
    val edit: () -> Unit
)

/**
 * A static local, so providing a different PatActions recomposes everything under the provider
 * rather than only the readers.
 */
val LocalPat = staticCompositionLocalOf<PatActions?> { null }

/** One quick left-right-left-right wobble in degrees — applied to the avatar
 *  when it's double-tapped. */
private val WIGGLE = listOf(-14f, 12f, -8f, 5f, 0f)

/**
 * Double-tap → pat, with the avatar itself doing a quick wobble on contact.
 * One modifier for self and AI avatars.
 */
@Composable
fun Modifier.pattable(ai: Boolean): Modifier {
    // Both remember calls come before the early return, so the order of remembered slots is the
    // same whether or not actions are provided.
    val wiggle = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // With no PatActions provided, no rotation layer or gesture detector is attached.
    val actions = LocalPat.current ?: return this
    return this
        .graphicsLayer { rotationZ = wiggle.value }
        .pointerInput(ai) {
            // The detector restarts only when ai changes, because ai is the pointerInput key.
            detectTapGestures(
                onDoubleTap = {
                    actions.pat(ai)
                    scope.launch {
                        // Five 55 ms steps take about 275 ms and end at 0, leaving the avatar
                        // upright. A new double-tap launches another loop, and its animateTo
                        // cancels the running one, so the wobble restarts from the current angle.
                        for (a in WIGGLE) wiggle.animateTo(a, tween(55))
                    }
                },
                // Long-press opens the wording editor, but only on the AI's avatar.
                onLongPress = { if (ai) actions.edit() }
            )
        }
}

/** The shared line under a patted message (see Pats.line). Renders nothing
 *  when record is null.
 *
 *  The pill pops only when the count actually went up, not on first
 *  composition. */
@Composable
fun PatLine(record: com.ixlavio.cleos.data.PatRecord?, aiName: String) {
    // No record means no line and no animation state.
    if (record == null) return
    val p = LocalGlassPalette.current
    val pop = remember { Animatable(1f) }
    // Seeded with the first count, so the first composition does not pop.
    var seen by remember { mutableIntStateOf(record.count) }
    LaunchedEffect(record.count) {
        // Only an increase pops; a drop, for example from 3 to 1, just resyncs seen.
        if (record.count > seen) {
            // Example: seen is 2 and the count becomes 3, so the scale jumps to 1.2 and springs
            // back to 1.
            pop.snapTo(1.2f)
            pop.animateTo(1f, spring(Spring.DampingRatioMediumBouncy))
        }
        // If the count changes mid-spring, this effect is cancelled before this line and the new
        // run compares against the older seen, so it still pops.
        seen = record.count
    }
    // A pill, not bare caption text.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        contentAlignment = Alignment.Center
    ) {
        // The scale is read inside graphicsLayer and placed before background, so the pill and its
        // fill grow together without recomposing.
        Text(
            Pats.line(record, aiName),
            Modifier
                .graphicsLayer { scaleX = pop.value; scaleY = pop.value }
                .background(
                    p.contentSecondary.copy(alpha = 0.10f),
                    RoundedCornerShape(8.dp)
                )
                .padding(horizontal = 10.dp, vertical = 3.dp),
            color = p.contentSecondary,
            fontSize = 12.sp
        )
    }
}

/**
 * Editor for the pat wording; Cancel or dismissal drops every draft change.
 */
@Composable
fun PatDialog(
    aiName: String,
    verb: String,
    suffix: String,
    buzz: Boolean,
    onSave: (verb: String, suffix: String, buzz: Boolean) -> Unit,
    onDismiss: () -> Unit
) {
    val p = LocalGlassPalette.current
    // The drafts are seeded from the parameters only once, so later parameter changes are ignored
    // while the dialog is open.
    var v by remember { mutableStateOf(verb) }
    var s by remember { mutableStateOf(suffix) }
    var b by remember { mutableStateOf(buzz) }
    GlassAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(v, s, b) }) { Text("保存") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
        title = { Text("拍一拍") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // A blank aiName falls back to a fixed placeholder.
                Text(
                    "双击头像就拍一下，不会打扰 ${aiName.ifBlank { "TA" }}，下次你说话时它才知道。",
                    color = p.contentSecondary, fontSize = 13.sp
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = androidx.compose.ui.Alignment.Top
                ) {
                    // A verb chip shows as selected when it equals the draft verb.
                    Pats.VERBS.forEach { verbOpt ->
                        Chip(verbOpt, v == verbOpt) { v = verbOpt }
                    }
                }
                // Input is cut to its first 12 UTF-16 characters.
                GlassTextField(
                    value = s,
                    onValueChange = { s = it.take(12) },
                    label = { Text("后缀") },
                    placeholder = { Text("的小脑袋") },
                    singleLine = true
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = androidx.compose.ui.Alignment.Top
                ) {
                    listOf("的小脑袋", "的脸蛋", "的肩膀").forEach { suffixOpt ->
                        Chip(suffixOpt, s == suffixOpt) { s = suffixOpt }
                    }
                }
                // Tapping anywhere on the row toggles buzz, as does the switch itself.
                Row(Modifier.fillMaxWidth().clickable { b = !b },
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                    Text("拍的时候震一下")
                    GlassSwitch(checked = b, onCheckedChange = { b = it })
                }
                // The preview runs the draft through cleanVerb and cleanSuffix with a count of 1,
                // showing the line as it will render.
                Text("会显示成：${Pats.line(PatRecord("ai", 1, Pats.cleanVerb(v), Pats.cleanSuffix(s)), aiName)}",
                    color = p.contentSecondary, fontSize = 12.sp)
            }
        }
    )
}
