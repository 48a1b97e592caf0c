/*
 * Renders a row whose content can be preceded by a circular check marker and covered by a
 * transparent toggle layer while selection is active. One interaction source ties the two
 * together. Presses on the full-size overlay are reported through it, and the small circle reads
 * it for its press feedback, so touching anywhere on the row animates the marker. Whether the
 * caller passes `selecting` decides if that source exists, and both the marker and the overlay are
 * drawn only when it does.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.circularPressFeedback

/**
 * Wraps a selectable chat row with a leading checkbox and full-row
 * tap-to-toggle in select mode. The visible checkbox stays small; the
 * accessible/click target covers the whole row. Nothing extra is laid out
 * when `selecting` is false.
 */
@Composable
fun ChatSelectionRow(
    selecting: Boolean,
    checked: Boolean,
    label: String,
    onToggle: () -> Unit,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    // The remember call only runs while selecting, so turning selection off and on again creates a
    // fresh interaction source. A null value is what later branches test in place of `selecting`.
    val checkboxInteraction = if (selecting) {
        remember { MutableInteractionSource() }
    } else {
        null
    }
    // The outer Box takes its size from the Row, which lets the overlay below use matchParentSize
    // to cover exactly the marker plus the content.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            if (checkboxInteraction != null) {
                val palette = LocalGlassPalette.current
                // A 48dp slot holds the 20dp circle, so the content is pushed right by 48dp
                // whenever selecting.
                Box(
                    modifier = Modifier.size(48.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // When disabled, the circle is drawn at half opacity. When checked, it is
                    // filled with the accent colour; otherwise it shows a 1.5dp outline.
                    Box(
                        modifier = Modifier
                            .size(20.dp)
                            .alpha(if (enabled) 1f else 0.5f)
                            .circularPressFeedback(checkboxInteraction)
                            .then(
                                if (checked) {
                                    Modifier.background(color = palette.accent, shape = CircleShape)
                                } else {
                                    Modifier.border(
                                        width = 1.5.dp,
                                        color = palette.contentSecondary,
                                        shape = CircleShape,
                                    )
                                }
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (checked) {
                            // No description is given here because the overlay's semantics carry
                            // the label for the whole row.
                            Icon(
                                imageVector = Icons.Rounded.Check,
                                contentDescription = null,
                                modifier = Modifier.size(15.dp),
                                tint = Color.White,
                            )
                        }
                    }
                }
            }
            // weight(1f) gives the content whatever width remains after the marker slot, or the
            // full width when not selecting.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                content()
            }
        }

        // The overlay is declared after the Row so it sits on top and receives the taps. Its
        // indication is null because the visible feedback comes from circularPressFeedback through
        // the shared source.
        if (checkboxInteraction != null) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .toggleable(
                        value = checked,
                        interactionSource = checkboxInteraction,
                        indication = null,
                        enabled = enabled,
                        role = Role.Checkbox,
                        onValueChange = { onToggle() },
                    )
                    .semantics {
                        // The overlay ignores the new boolean and calls onToggle. The caller must
                        // therefore flip its own state, and `label` becomes the spoken name of the
                        // whole checkbox row.
                        contentDescription = label
                    },
            )
        }
    }
}
