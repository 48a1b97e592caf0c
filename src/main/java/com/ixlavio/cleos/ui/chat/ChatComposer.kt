/*
 * Builds the chat input bar as one glass card: an optional header column sits above a
 * bottom-aligned row holding a leading round button, a growing multi-line text field, an emoji
 * drawer toggle and a trailing action cell. ChatComposer keeps no text, drawer or recording state
 * of its own. The caller passes those values in and gets every tap, edit and focus gain back
 * through callbacks. The trailing cell switches on ChatComposerAction between a send button, a
 * stop button and ComposerMic. ComposerMic runs a press-and-hold gesture that calls onStart, then
 * onMove whenever the cancel zone is entered or left, then onEnd when the gesture finishes.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.EmojiEmotions
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

import com.ixlavio.cleos.glass.Backdrop
import com.ixlavio.cleos.glass.composerGlass
import com.ixlavio.cleos.glass.composerHeight
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.circularPressFeedback

/**
 * The chat composer surface: icon | borderless field | emoji drawer | send/mic.
 */
@Composable
fun ChatComposer(
    backdrop: Backdrop,
    type: ChatType,
    text: String,
    onTextChange: (String) -> Unit,
    focus: FocusRequester,
    action: ChatComposerAction,
    onAction: () -> Unit,
    onLeading: () -> Unit,
    onDrawer: () -> Unit,
    modifier: Modifier = Modifier,
    leadingIcon: ImageVector = Icons.Rounded.AddPhotoAlternate,
    leadingLabel: String = "\u53d1\u56fe\u7247",
    leadingEnabled: Boolean = true,
    leadingExpanded: Boolean? = null,
    fieldLabel: String = "\u8f93\u5165\u6d88\u606f",
    placeholder: String = "\u8bf4\u70b9\u4ec0\u4e48\u2026",
    fieldEnabled: Boolean = true,
    readOnly: Boolean = false,
    onFieldFocus: () -> Unit = {},
    drawerOpen: Boolean = false,
    drawerEnabled: Boolean = true,
    drawerLabel: String = if (drawerOpen) "\u6536\u8d77\u8868\u60c5\u5305" else "\u8868\u60c5\u5305",
    actionEnabled: Boolean = true,
    actionLabel: String = when (action) {
        // Default labels are picked from the action, so each of the three actions has its own
        // accessible label unless the caller passes one; drawerLabel's default likewise reads the
        // earlier drawerOpen parameter.
        ChatComposerAction.Mic -> "\u6309\u4f4f\u8bf4\u8bdd"
        ChatComposerAction.Send -> "\u53d1\u9001"
        ChatComposerAction.Stop -> "\u505c\u6b62"
    },
    recording: Boolean = false,
    onVoiceStart: () -> Boolean = { false },
    onVoiceMove: (Boolean) -> Unit = {},
    onVoiceEnd: (Boolean) -> Unit = {},
    /** Rows above the icon/input row, inside the glass card. */
    header: @Composable ColumnScope.() -> Unit = {},
) {
    // The palette's dark flag chooses between the two alpha values used for highlights, fills and
    // borders throughout the composer.
    val p = LocalGlassPalette.current
    Column(
        modifier = modifier.composerGlass(backdrop),
    ) {
    // The header runs in the Column's scope inside the glass card, so its rows share the card's
    // background and stack above the input row.
    header()
    // Bottom alignment keeps the buttons level with the last text line when the field grows to
    // several lines, because each button cell is exactly one composerHeight tall.
    Row(verticalAlignment = Alignment.Bottom) {
        // Leading button; its icon and label default to sending an image.
        val imageSource = remember { MutableInteractionSource() }
        // The outer cell reserves a full row-height square so the 38dp circle stays centred on a
        // single-line row; press feedback reads imageSource because the clickable draws no
        // indication of its own.
        Box(Modifier.size(composerHeight), contentAlignment = Alignment.Center) {
            Box(
                Modifier
                    .size(38.dp)
                    .circularPressFeedback(imageSource)
                    .clip(CircleShape)
                    .then(
                        if (leadingExpanded == true)
                            Modifier.background(p.accent.copy(alpha = if (p.dark) 0.18f else 0.12f))
                        else Modifier,
                    )
                    .semantics {
                        // leadingExpanded is three-state: null adds no state description and no
                        // highlight, true adds the accent background, accent tint and the first
                        // description, and false adds only the second description.
                        leadingExpanded?.let {
                            stateDescription = if (it) "\u5df2\u5c55\u5f00" else "\u5df2\u6536\u8d77"
                        }
                    }
                    .clickable(
                        interactionSource = imageSource,
                        indication = null,
                        enabled = leadingEnabled,
                        onClick = onLeading,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Alpha drops from 0.86 to 0.35 when the button is disabled, and the tint switches
                // to accentContent only while expanded.
                Icon(
                    imageVector = leadingIcon,
                    contentDescription = leadingLabel,
                    modifier = Modifier.size(22.dp),
                    tint = (if (leadingExpanded == true) p.accentContent else p.content)
                        .copy(alpha = if (leadingEnabled) 0.86f else 0.35f),
                )
            }
        }

        // The weight gives the field all the width left over by the three fixed cells, and the
        // minimum height matches the buttons so an empty field lines up with them.
        Box(
            Modifier
                .weight(1f)
                .heightIn(min = composerHeight)
                .padding(start = 0.dp, top = 13.dp, end = 4.dp, bottom = 13.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Keyed on p.content so the colours are rebuilt only when the palette's content colour
            // changes; the transparent handle colour hides the selection drag handles while the
            // selected text still gets a 16% tint.
            val selectionColors = remember(p.content) {
                TextSelectionColors(
                    handleColor = Color.Transparent,
                    backgroundColor = p.content.copy(alpha = 0.16f),
                )
            }
            // The placeholder is drawn under the field in the same Box and only while text is
            // empty, so it disappears on the first typed character.
            if (text.isEmpty()) {
                Text(text = placeholder, color = p.contentSecondary, style = type.body)
            }
            val cursorColor = if (p.dark) Color.White else Color(0xFF1A1A1A)
            // Providing the selection colours here limits them to this one text field instead of
            // the whole screen.
            CompositionLocalProvider(LocalTextSelectionColors provides selectionColors) {
                // onFieldFocus fires only when the field gains focus, never when it loses it. The
                // field wraps up to six lines and then scrolls, and its accessible name comes from
                // fieldLabel because no visible label is attached.
                BasicTextField(
                    value = text,
                    onValueChange = onTextChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focus)
                        .onFocusChanged { if (it.isFocused) onFieldFocus() }
                        .semantics { contentDescription = fieldLabel },
                    enabled = fieldEnabled,
                    readOnly = readOnly,
                    textStyle = type.body.copy(color = p.content),
                    singleLine = false,
                    maxLines = 6,
                    cursorBrush = SolidColor(cursorColor),
                )
            }
        }

        // Emoji drawer toggle.
        val drawerSource = remember { MutableInteractionSource() }
        // The drawer toggle uses the same 38dp circle and accent highlight as the leading button,
        // driven by drawerOpen and drawerEnabled.
        Box(Modifier.size(44.dp, composerHeight), contentAlignment = Alignment.Center) {
            Box(
                Modifier
                    .size(38.dp)
                    .circularPressFeedback(drawerSource)
                    .clip(CircleShape)
                    .then(
                        if (drawerOpen) Modifier.background(
                            p.accent.copy(alpha = if (p.dark) 0.18f else 0.12f),
                        ) else Modifier,
                    )
                    .clickable(
                        interactionSource = drawerSource,
                        indication = null,
                        enabled = drawerEnabled,
                        onClick = onDrawer,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Rounded.EmojiEmotions,
                    contentDescription = drawerLabel,
                    modifier = Modifier.size(22.dp),
                    tint = (if (drawerOpen) p.accentContent else p.content)
                        .copy(alpha = if (drawerEnabled) 0.84f else 0.35f),
                )
            }
        }

        // Each branch remembers its own interaction source at its own call site, so switching
        // between Send and Stop starts with a fresh source and no leftover pressed state.
        Box(Modifier.size(composerHeight), contentAlignment = Alignment.Center) {
            when (action) {
                // The mic gets no onAction; voice input goes only through the press-and-hold
                // callbacks, and recording switches on its accent fill.
                ChatComposerAction.Mic -> ComposerMic(
                    recording = recording,
                    enabled = actionEnabled,
                    label = actionLabel,
                    onStart = onVoiceStart,
                    onMove = onVoiceMove,
                    onEnd = onVoiceEnd,
                )
                ChatComposerAction.Send -> {
                    val source = remember { MutableInteractionSource() }
                    // In both themes the send fill is white and only its alpha changes: 0.90 or
                    // 0.32 when dark, 0.94 or 0.50 when light, for enabled or disabled.
                    val background = if (p.dark) Color.White.copy(alpha = if (actionEnabled) 0.90f else 0.32f)
                    else Color.White.copy(alpha = if (actionEnabled) 0.94f else 0.50f)
                    val border = if (p.dark) Color.White.copy(alpha = 0.22f)
                    else Color.Black.copy(alpha = 0.08f)
                    // The arrow tint is a fixed colour, not a palette colour, because the fill
                    // behind it is white in both themes; only its alpha follows actionEnabled.
                    val tint = Color(0xFF1A1A1A).copy(alpha = if (actionEnabled) 0.90f else 0.32f)
                    Box(
                        Modifier
                            .size(34.dp)
                            .circularPressFeedback(source)
                            .clip(CircleShape)
                            .background(background)
                            .border(0.8.dp, border, CircleShape)
                            .clickable(
                                interactionSource = source,
                                indication = null,
                                enabled = actionEnabled,
                                onClick = onAction,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Rounded.ArrowUpward,
                            actionLabel,
                            Modifier.size(19.dp),
                            tint,
                        )
                    }
                }
                // Stop uses a faint palette-content fill with no border, so it stays visible
                // against the glass in either theme.
                ChatComposerAction.Stop -> {
                    val source = remember { MutableInteractionSource() }
                    Box(
                        Modifier
                            .size(34.dp)
                            .circularPressFeedback(source)
                            .clip(CircleShape)
                            .background(p.content.copy(alpha = if (p.dark) 0.14f else 0.08f))
                            .clickable(
                                interactionSource = source,
                                indication = null,
                                enabled = actionEnabled,
                                onClick = onAction,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Rounded.Stop,
                            actionLabel,
                            Modifier.size(18.dp),
                            p.content.copy(alpha = if (actionEnabled) 0.88f else 0.35f),
                        )
                    }
                }
            }
        }
    }
    }
}

/**
 * Press-and-hold voice control: it has no clickable, and the whole recording lifecycle runs
 * through the pointerInput gesture loop below.
 */
@Composable
private fun ComposerMic(
    recording: Boolean,
    enabled: Boolean,
    label: String,
    onStart: () -> Boolean,
    onMove: (Boolean) -> Unit,
    onEnd: (Boolean) -> Unit,
) {
    val p = LocalGlassPalette.current
    // pointerInput is keyed on Unit, so its coroutine is never restarted when the arguments
    // change; these updated states let the running loop read the latest callbacks and enabled
    // flag.
    val startState = rememberUpdatedState(onStart)
    val moveState = rememberUpdatedState(onMove)
    val endState = rememberUpdatedState(onEnd)
    val enabledState = rememberUpdatedState(enabled)
    val interaction = remember { MutableInteractionSource() }
    Box(
        Modifier
            .size(38.dp)
            .circularPressFeedback(interaction)
            .clip(CircleShape)
            .then(
                if (recording) Modifier.background(p.accent.copy(alpha = 0.88f))
                else Modifier,
            )
            .semantics {
                // The label is attached here and the Icon gets no description, so accessibility
                // services announce the button once.
                contentDescription = label
                if (!enabled) disabled()
            }
            .pointerInput(Unit) {
                // Cancel zone example: at density 2 the threshold is 144px, so a finger at y =
                // -150 (above the button's top edge) counts as cancelled, and a finger at y = -100
                // does not.
                val cancelThreshold = 72.dp.toPx()
                awaitEachGesture {
                    // requireUnconsumed = false lets a press start recording even if another
                    // handler has already consumed the down.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // onStart is asked on every down while enabled; if it returns false the
                    // gesture is ignored entirely, with no consumption, no press feedback and no
                    // onMove or onEnd.
                    if (!enabledState.value || !startState.value()) return@awaitEachGesture
                    down.consume()
                    val press = PressInteraction.Press(down.position)
                    // The manual Press and Release emissions drive circularPressFeedback, since
                    // nothing else emits interactions to this source.
                    interaction.tryEmit(press)
                    var canceled = false
                    var lifted = false
                    try {
                        while (true) {
                            val event = awaitPointerEvent()
                            // The original pointer is tracked by id, any other change is used as a
                            // fallback, and events with no changes are skipped.
                            val change = event.changes.firstOrNull { it.id == down.id }
                                ?: event.changes.firstOrNull()
                                ?: continue
                            // Lifting the finger ends the loop normally; lifted then lets onEnd
                            // report whether the finger was released inside the cancel zone.
                            if (!change.pressed) { lifted = true; break }
                            val nextCanceled = change.position.y < -cancelThreshold
                            // onMove fires only when the cancel state flips. For example, dragging
                            // from y = 0 to -150 and back to -100 calls onMove(true) and then
                            // onMove(false), not once per move event.
                            if (nextCanceled != canceled) {
                                canceled = nextCanceled
                                moveState.value(canceled)
                            }
                            // Each move is consumed so other pointer handlers that check
                            // consumption do not react while a recording is held.
                            change.consume()
                        }
                    } finally {
                        // The release is emitted in finally so the pressed visual clears even when
                        // the gesture coroutine is cancelled.
                        interaction.tryEmit(PressInteraction.Release(press))
                        // Runs once for every gesture that onStart accepted; a gesture cut off before
                        // the finger lifts drops the clip instead of sending it.
                        endState.value(canceled || !lifted)
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The icon turns white on the accent fill while recording; otherwise it uses the palette
        // content colour, dimmed to 0.35 when disabled.
        Icon(
            Icons.Rounded.Mic,
            contentDescription = null,
            modifier = Modifier.size(21.dp),
            tint = (if (recording) Color.White else p.content)
                .copy(alpha = if (enabled) 0.86f else 0.35f),
        )
    }
}
