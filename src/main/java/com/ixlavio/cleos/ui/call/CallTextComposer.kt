/*
 * Two call-screen input composables share a frosted-glass look taken from LocalGlassPalette.
 * CallInputActions lays out an optional typing-mode toggle and an optional interrupt button.
 * CallTextComposer shows a caller-owned draft and hands every accepted edit back through
 * onDraftChange, so the caller holds the text state. It sends through onSend only when both the
 * caller's canSend flag and a non-blank draft allow it. On its first composition, the composer
 * takes focus and asks for the soft keyboard, so typing can start at once.
 */
package com.ixlavio.cleos.ui.call

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.Keyboard
import androidx.compose.material.icons.rounded.RecordVoiceOver
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixlavio.cleos.ai.CallInput
import com.ixlavio.cleos.glass.Backdrop
import com.ixlavio.cleos.glass.GlassButton
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.glass.composerGlass
import com.ixlavio.cleos.glass.composerHeight

/**
 * Returns early with nothing drawn only when both callbacks are null. Otherwise it fills a row
 * with three weighted slots: a spacer (1), the toggle (1.55) and the interrupt button (1). For
 * example, a row 355 dp wide after padding gives slots of 100, 155 and 100 dp. The slots stay
 * reserved even when one button is absent, so the other button does not shift.
 */
@Composable
fun CallInputActions(
    backdrop: Backdrop?,
    typing: Boolean,
    onToggleTyping: (() -> Unit)?,
    interruptLabel: String,
    onInterrupt: (() -> Unit)?,
) {
    // Nothing to show when neither action is available.
    if (onToggleTyping == null && onInterrupt == null) return
    // The palette is read here only to colour the interrupt label.
    val palette = LocalGlassPalette.current

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spacer carries the same weight as the interrupt slot, which keeps the toggle slot
        // centred in the row.
        Spacer(Modifier.weight(1f))
        Box(
            modifier = Modifier.weight(1.55f),
            contentAlignment = Alignment.Center,
        ) {
            if (onToggleTyping != null) {
                // The minimum height of 44 dp keeps the button tall enough to tap when its label
                // is short.
                GlassButton(
                    onToggleTyping,
                    backdrop,
                    modifier = Modifier.heightIn(min = 44.dp),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon and label both follow typing. When typing is true, they offer
                        // the switch back to voice. When it is false, they show the keyboard
                        // option.
                        Icon(
                            if (typing) Icons.Rounded.RecordVoiceOver else Icons.Rounded.Keyboard,
                            contentDescription = null,
                            modifier = Modifier.size(17.dp),
                        )
                        Text(
                            text = if (typing) "切回语音" else "打字回复",
                            style = MaterialTheme.typography.labelLarge,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            if (onInterrupt != null) {
                // The small horizontal padding lets a longer interrupt label fit inside the
                // narrower right-hand slot.
                TextButton(
                    onClick = onInterrupt,
                    contentPadding = PaddingValues(horizontal = 4.dp),
                ) {
                    Text(
                        text = interruptLabel,
                        color = palette.content,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

/**
 * The composer holds no text state of its own. It renders draft, proposes edits through
 * onDraftChange, and only calls onSend from the arrow button.
 */
@Composable
fun CallTextComposer(
    backdrop: Backdrop?,
    draft: String,
    onDraftChange: (String) -> Unit,
    canSend: Boolean,
    onSend: () -> Unit,
) {
    val palette = LocalGlassPalette.current
    val bodyStyle = MaterialTheme.typography.bodyLarge
    // The requester is remembered so the one attached to the field is the same one the launch
    // effect focuses.
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Keyed on Unit, this effect runs once when the composer enters composition. When no keyboard
    // controller is available, the field is still focused.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
        keyboardController?.show()
    }

    val textCursorColor = if (palette.dark) Color.White else Color(0xFF1A1A1A)
    // Selection handles are made transparent, and the highlight is content colour at 16% alpha.
    // Both are rebuilt only when palette.content changes.
    val selectionColors = remember(palette.content) {
        TextSelectionColors(
            handleColor = Color.Transparent,
            backgroundColor = palette.content.copy(alpha = 0.16f),
        )
    }
    // A draft of only spaces, such as "   ", leaves sending disabled even when canSend is true.
    val sendEnabled = canSend && draft.isNotBlank()

    // Bottom alignment keeps the send button level with the last line as the field grows to its
    // limit of three lines.
    Row(
        verticalAlignment = Alignment.Bottom,
        modifier = Modifier.composerGlass(backdrop),
    ) {
        CompositionLocalProvider(LocalTextSelectionColors provides selectionColors) {
            // Because a rejected edit is dropped whole, a paste that would push the length past
            // CallInput.MAX_TEXT leaves the draft unchanged rather than clipped. A result of
            // exactly MAX_TEXT characters is accepted.
            BasicTextField(
                value = draft,
                onValueChange = { value ->
                    // Edits beyond the length limit are dropped.
                    if (value.length <= CallInput.MAX_TEXT) onDraftChange(value)
                },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = composerHeight)
                    .focusRequester(focusRequester)
                    .semantics { contentDescription = "输入通话回复" },
                textStyle = bodyStyle.copy(color = palette.content),
                maxLines = 3,
                minLines = 1,
                cursorBrush = SolidColor(textCursorColor),
                decorationBox = { innerTextField ->
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 16.dp, top = 13.dp, end = 4.dp, bottom = 13.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // The placeholder checks isEmpty, not isBlank, so a single typed space
                        // already hides it.
                        if (draft.isEmpty()) {
                            Text(
                                text = "说点什么…",
                                style = bodyStyle,
                                color = palette.contentSecondary,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // The inner field is drawn after the placeholder in the same Box, so the
                        // cursor and text sit over the hint.
                        innerTextField()
                    }
                },
            )
        }
        // The white fill's alpha depends on theme and send state. In the dark theme it is 0.90
        // when sendable and 0.32 when not. In the light theme it is 0.94 when sendable and 0.50
        // when not.
        val arrowBackground = Color.White.copy(
            alpha = when {
                palette.dark && sendEnabled -> 0.90f
                palette.dark -> 0.32f
                sendEnabled -> 0.94f
                else -> 0.50f
            },
        )
        val arrowBorder = if (palette.dark) Color.White.copy(alpha = 0.22f) else Color.Black.copy(alpha = 0.08f)
        // The icon tint keeps one fixed base colour in both themes, since the circle behind it is
        // always white-based. Only its alpha follows sendEnabled.
        val arrowIconTint = Color(0xFF1A1A1A).copy(alpha = if (sendEnabled) 0.90f else 0.32f)
        // The button is sized to composerHeight, the field's minimum height, so on a single line
        // the two match.
        IconButton(
            onClick = onSend,
            enabled = sendEnabled,
            modifier = Modifier.size(composerHeight),
        ) {
            // The 38 dp circle sits inside the larger touch target, and both the fill and the
            // border are clipped to the circle.
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(arrowBackground)
                    .border(0.8.dp, arrowBorder, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Rounded.ArrowUpward,
                    contentDescription = "发送",
                    tint = arrowIconTint,
                    modifier = Modifier.size(22.dp),
                )
            }
        }
    }
}
