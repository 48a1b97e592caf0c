/*
 * Turns a message string into typeset Android text inside Compose, showing a fallback composable
 * until the typesetting result arrives or when typesetting fails. A produceState keyed on the
 * source, font size, color, rendering colors and width calls MessageTypesetter.render, and its
 * text goes into a MessageTextView hosted by AndroidView. A pointer handler finds the span under a
 * short tap and calls the view's open callback, which the update block sets to open links through
 * the URI handler or to store a formula picture. While a picture is stored, a dialog shows that
 * formula image at its own pixel size.
 */
package com.ixlavio.cleos.ui.chat

import android.graphics.Typeface
import android.util.TypedValue
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette

/**
 * Rendering options for assistant message text, provided down the composition tree.
 */
internal val LocalMessageRendering = staticCompositionLocalOf {
    // Composables with no provider above them read this default instance, and because the local is
    // static, providing a new value recomposes the whole subtree below the provider.
    MessageRendering()
}

/**
 * Typesets [source] off the composition and shows it in a [MessageTextView]; [fallback] is shown
 * until typesetting succeeds or when it fails. Tapped links open through the URI handler and tapped
 * formulas open enlarged in a dialog.
 */
@Composable
fun RichMessageText(
    source: String,
    color: Color,
    style: TextStyle,
    modifier: Modifier,
    fallback: @Composable () -> Unit,
) {
    // The typesetter and the link-failure toast both receive the application context, not the
    // hosting activity's context.
    val context = LocalContext.current.applicationContext
    val density = LocalDensity.current
    val rendering = LocalMessageRendering.current
    // Android text APIs take real pixels here; convert Compose's Sp through the density.
    val fontSizePx = with(density) { style.fontSize.toPx() }
    val lineHeightPx = with(density) { style.lineHeight.toPx() }
    val uriHandler = LocalUriHandler.current
    // The pointer modifier is built before the factory creates the view, so it reads the view
    // through this state; taps that arrive while it is still null are ignored.
    var nativeView by remember { mutableStateOf<MessageTextView?>(null) }
    // Keyed on source, color and font size, so a change to any of them resets this to null and
    // closes an open formula dialog.
    var enlarged by remember(source, color, fontSizePx) { mutableStateOf<MessageTypesetter.Picture?>(null) }

    BoxWithConstraints(modifier) {
        // An unbounded width (for example inside a horizontal scroll) would be infinite, so it
        // falls back to 1000px; otherwise 360dp at density 2.75 gives 990px, truncated to an Int.
        val widthPx = with(density) { maxWidth.toPx() }
            .takeIf { it.isFinite() }
            ?.toInt()
            ?: 1_000
        // The producer restarts whenever one of these keys changes; line height and font family
        // are not keys because the update block applies them to the view directly.
        val rendered by produceState<MessageTypesetter.Result?>(
            initialValue = null,
            source,
            fontSizePx,
            color,
            rendering.colors,
            widthPx,
        ) {
            // Clearing first makes the fallback show while a new layout is computed, instead of a
            // layout built for old inputs.
            value = null
            // Any typesetting failure leaves the value null, so the fallback is shown instead.
            value = runCatching {
                MessageTypesetter.render(context, source, fontSizePx, color.toArgb(), rendering.colors, widthPx)
            }.getOrNull()
        }
        // The delegated property cannot be smart-cast, so it is copied into a local before the
        // null check.
        val layout = rendered
        if (layout == null) {
            fallback()
            return@BoxWithConstraints
        }
        AndroidView(
            factory = { Context -> MessageTextView(Context).also { nativeView = it } },
            modifier = Modifier.pointerInput(layout) {
                // Links and formulas open on a short tap; the gesture is observed on the Initial
                // pass and the down event is never consumed, so long presses stay with the view.
                awaitEachGesture {
                    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    // A press that does not start on a link or formula span ends the gesture here
                    // without waiting for the release.
                    val originView = nativeView ?: return@awaitEachGesture
                    val originTarget = originView.spanAt(down.position.x, down.position.y)
                        ?: return@awaitEachGesture
                    // A null result means the gesture was cancelled, so nothing opens.
                    val up = waitForUpOrCancellation(pass = PointerEventPass.Initial)
                        ?: return@awaitEachGesture
                    // Holds at or beyond the long-press timeout are left alone; with a 500ms
                    // timeout, a down at 1000ms and an up at 1600ms is ignored.
                    if (up.uptimeMillis - down.uptimeMillis >= viewConfiguration.longPressTimeoutMillis) {
                        return@awaitEachGesture
                    }
                    val releaseTarget = originView.spanAt(up.position.x, up.position.y)
                    // Identity comparison, so the release must land on the very same span object
                    // found at the press.
                    if (releaseTarget !== originTarget) return@awaitEachGesture

                    // Consume only a short tap that starts and ends on the same span.
                    up.consume()
                    // Calls the callback installed by the update block, which decides per span
                    // type what opening means.
                    originView.open(originTarget)
                }
            },
            update = { view ->
                view.setTextColor(color.toArgb())
                view.setLinkTextColor(color.toArgb())
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizePx)
                view.typeface = when (style.fontFamily) {
                    // Only Serif and Monospace are mapped; every other family, custom ones
                    // included, falls back to the default typeface.
                    FontFamily.Serif -> Typeface.SERIF
                    FontFamily.Monospace -> Typeface.MONOSPACE
                    else -> Typeface.DEFAULT
                }
                if (lineHeightPx.isFinite()) {
                    // The extra spacing is line height minus font size, so a 24px line height with
                    // a 16px font adds 8px, and it is clamped at zero when the line height is
                    // smaller.
                    view.setLineSpacing((lineHeightPx - fontSizePx).coerceAtLeast(0f), 1f)
                }
                if (view.text !== layout.text) view.text = layout.text
                view.open = { clickable ->
                    when (clickable) {
                        is FormulaTap -> enlarged = clickable.picture
                        is SafeLink -> runCatching { uriHandler.openUri(clickable.url) }
                            .onFailure {
                                // Reached when openUri throws, for example when no app can handle
                                // the URL; the toast says the link can't be opened and suggests
                                // copying the message by long press.
                                Toast.makeText(context, "链接暂时打不开，可以长按消息复制", Toast.LENGTH_SHORT).show()
                            }
                        else -> Unit
                    }
                }
            },
        )
    }

    // The dialog exists only while a picture is stored; dismissing it or pressing the close button
    // clears the state.
    enlarged?.let { picture ->
        val palette = LocalGlassPalette.current
        Dialog(onDismissRequest = { enlarged = null }) {
            GlassSurface(
                style = palette.card,
                shape = GlassShape.Rounded(24.dp),
                contentPadding = PaddingValues(18.dp),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                    // The formula image keeps its pixel size; the card scrolls both ways when it
                    // overflows, up to 320dp high.
                    Text("公式 · 左右滑动查看", color = palette.content)
                    // Both scroll modifiers let an oversized formula be panned in each direction,
                    // while heightIn keeps the card at most 320dp tall.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(max = 320.dp)
                            .horizontalScroll(rememberScrollState())
                            .verticalScroll(rememberScrollState()),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Size the image to the bitmap's own pixels instead of stretching it.
                        val imageWidth = with(density) { picture.bitmap.width.toDp() }
                        // Converting the Int pixel sizes through the density makes the image take
                        // exactly as many screen pixels as the bitmap has.
                        val imageHeight = with(density) { picture.bitmap.height.toDp() }
                        // The raw formula text serves as the accessibility description of the
                        // image.
                        Image(
                            picture.bitmap.asImageBitmap(),
                            contentDescription = picture.raw,
                            modifier = Modifier.size(imageWidth, imageHeight),
                        )
                    }
                    // Clears the same state as onDismissRequest, so both ways of closing behave
                    // alike.
                    TextButton(onClick = { enlarged = null }) { Text("关闭", color = palette.content) }
                }
            }
        }
    }
}
