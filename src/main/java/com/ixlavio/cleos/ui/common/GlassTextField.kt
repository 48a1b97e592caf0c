/*
 * Builds a text field whose editable row sits on a rounded, palette-tinted box, with an optional
 * label above and optional supporting text below. GlassTextField emits its children tagged
 * "label", "box" and "supporting", and GlassTextFieldMeasurePolicy finds them by those tags. The
 * policy measures the label and supporting text first, gives the box whatever height remains, and
 * stacks the three vertically with a 6 dp gap. The tag strings must match in both places, and the
 * "box" child is required. Colours come from LocalGlassPalette, and isError switches both the
 * border and the supporting text to the error colour.
 */
package com.ixlavio.cleos.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.text.input.VisualTransformation
import com.ixlavio.cleos.glass.LocalGlassPalette
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * Being an object, the policy keeps no state, and the same instance is passed to every Layout
 * call.
 */
private object GlassTextFieldMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Label and supporting text are measured loosely with unbounded height; the box gets
        // the height left over after them, so it fills (not overflows) the field when bounded.
        val loose = constraints.copy(minWidth = 0, minHeight = 0, maxHeight = Constraints.Infinity)
        // Label and supporting text are looked up with firstOrNull, so an absent part is null and
        // adds neither its height nor its gap.
        val labelP = measurables.firstOrNull { it.layoutId == "label" }?.measure(loose)
        val supportP = measurables.firstOrNull { it.layoutId == "supporting" }?.measure(loose)
        val gap = 6.dp.roundToPx()
        // Example at density 2, where gap is 12 px: a 20 px label and 16 px supporting text give
        // padding (20 + 12) + (16 + 12) = 60.
        val padding = (labelP?.height?.plus(gap) ?: 0) + (supportP?.height?.plus(gap) ?: 0)

        // With minHeight 0, maxHeight 200 and padding 60, the box gets min 0 and max 140. If
        // maxHeight is below the padding, the max is clamped up to the min so the Constraints stay
        // valid.
        val boxMinHeight = (constraints.minHeight - padding).coerceAtLeast(0)
        val boxMaxHeight = if (constraints.hasBoundedHeight) {
            (constraints.maxHeight - padding).coerceAtLeast(boxMinHeight)
        } else {
            // An unbounded parent height leaves the box unbounded, so it takes its content height.
            Constraints.Infinity
        }
        // first() throws if no child is tagged "box". GlassTextField always emits one.
        val boxP = measurables.first { it.layoutId == "box" }
            .measure(constraints.copy(minHeight = boxMinHeight, maxHeight = boxMaxHeight))

        // The field's width comes from the box alone. Label and supporting text are placed at x 0
        // inside that width.
        val width = boxP.width
        // Each gap counted in padding is matched by a y step during placement, so the reported
        // height equals the stacked content.
        val height = padding + boxP.height
        return layout(width, height) {
            var y = 0
            // y moves past the label and its gap only when a label exists, so otherwise the box
            // starts at the top.
            labelP?.let { it.placeRelative(0, y); y += it.height + gap }
            boxP.placeRelative(0, y)
            y += boxP.height + gap
            supportP?.placeRelative(0, y)
        }
    }
}

/**
 * A text field on a frosted rounded box: optional [label] above and [supportingText] below
 * (placed by [GlassTextFieldMeasurePolicy]), [placeholder] while empty, and leading/trailing icons.
 * [textModifier] applies to the editable text itself.
 */
@Composable
fun GlassTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    supportingText: (@Composable () -> Unit)? = null,
    isError: Boolean = false,
    singleLine: Boolean = false,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    textModifier: Modifier = Modifier,
) {
    // Palette colours are read from the composition local, so the field follows whichever palette
    // an ancestor provides.
    val palette = LocalGlassPalette.current
    val shape = RoundedCornerShape(16.dp)
    Layout(
        content = {
            label?.let { l ->
                Box(Modifier.layoutId("label")) {
                    ProvideTextStyle(MaterialTheme.typography.labelMedium.copy(color = palette.contentSecondary), l)
                }
            }
            Row(
                Modifier
                    .layoutId("box")
                    .clip(shape)
                    .background(palette.inputBackground)
                    .border(1.dp, if (isError) palette.error else palette.content.copy(alpha = .12f), shape)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                leadingIcon?.invoke()
                Box(Modifier.weight(1f)) {
                    // The placeholder shares this Box with BasicTextField and is drawn beneath it,
                    // showing only while value is empty.
                    if (value.isEmpty() && placeholder != null) {
                        ProvideTextStyle(MaterialTheme.typography.bodyLarge.copy(color = palette.contentTertiary), placeholder)
                    }
                    // textModifier is applied before fillMaxWidth, so the caller's modifiers wrap
                    // the full-width text.
                    BasicTextField(
                        value = value,
                        onValueChange = onValueChange,
                        modifier = textModifier.fillMaxWidth(),
                        enabled = enabled,
                        textStyle = MaterialTheme.typography.bodyLarge.copy(color = palette.content),
                        keyboardOptions = keyboardOptions,
                        keyboardActions = keyboardActions,
                        singleLine = singleLine,
                        maxLines = maxLines,
                        minLines = minLines,
                        visualTransformation = visualTransformation,
                        cursorBrush = SolidColor(palette.accent),
                    )
                }
                trailingIcon?.invoke()
            }
            supportingText?.let { s ->
                Box(Modifier.layoutId("supporting")) {
                    // The supporting text uses the error colour while isError is set, matching the
                    // border.
                    ProvideTextStyle(
                        MaterialTheme.typography.bodySmall.copy(color = if (isError) palette.error else palette.contentSecondary),
                        s,
                    )
                }
            }
        },
        modifier = modifier,
        measurePolicy = GlassTextFieldMeasurePolicy,
    )
}
