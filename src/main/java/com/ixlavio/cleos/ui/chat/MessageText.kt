/*
 * Renders chat message text and photo credits in Compose. MessageText can split narration into
 * prose and aside lines through MessageNarration, merge runs of prose, style asides apart, and
 * pass each block to LinkedMessageText. LinkedMessageText picks RichMessageText when markup
 * rendering is allowed and needed, and hands it the plain version as content. Otherwise
 * PlainLinkedMessageText turns ChatLinks parts into clickable URL spans that show a toast when
 * opening fails. PhotoAttribution and SelectMessageTextDialog are standalone views sharing the
 * glass palette.
 */
package com.ixlavio.cleos.ui.chat

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ixlavio.cleos.data.PhotoCredit
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Shows title, creator, a links line and an optional note, all at 12sp on 17sp line height.
 */
@Composable
fun PhotoAttribution(credit: PhotoCredit, modifier: Modifier = Modifier) {
    val palette = LocalGlassPalette.current
    val uriHandler = LocalUriHandler.current
    val context = LocalContext.current
    val links = buildAnnotatedString {
        // The source page and the license are handled as two label/URL pairs. The separator goes
        // before every pair except the first, even one that ends up unlinked, so both pairs always
        // read "label · label".
        listOf("查看来源" to credit.pageUrl, credit.license to credit.licenseUrl).forEachIndexed { index, (label, url) ->
            if (index > 0) append(" · ")
            // Only plain https links without embedded credentials become clickable
            val linkUrl = url.toHttpUrlOrNull()?.takeIf { it.isHttps && it.username.isEmpty() && it.password.isEmpty() }
            // A URL that fails to parse, is not https, or carries a username or password is shown
            // as plain label text. The listener below opens the original url string, not the
            // parsed linkUrl.
            if (linkUrl == null) { append(label); return@forEachIndexed }
            // runCatching turns any exception thrown by openUri, such as no app handling the link,
            // into a short toast instead of a crash.
            val listener = remember(this, uriHandler, url, context) {
                LinkInteractionListener {
                    val opened = runCatching { uriHandler.openUri(url) }.isSuccess
                    if (!opened) Toast.makeText(context, "链接暂时打不开", Toast.LENGTH_SHORT).show()
                }
            }
            // Only an underline is set, so the link keeps the contentSecondary colour of the Text
            // below.
            withLink(LinkAnnotation.Url(url, TextLinkStyles(SpanStyle(textDecoration = TextDecoration.Underline)), listener)) { append(label) }
        }
    }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(credit.title, color = palette.content, fontSize = 12.sp, lineHeight = 17.sp)
        Text("作者：${credit.creator}", color = palette.contentSecondary, fontSize = 12.sp, lineHeight = 17.sp)
        Text(links, color = palette.contentSecondary, fontSize = 12.sp, lineHeight = 17.sp)
        // The note row is left out entirely when previewNote is null.
        credit.previewNote?.let { Text(it, color = palette.contentSecondary, fontSize = 12.sp, lineHeight = 17.sp) }
    }
}

@Composable
fun MessageText(
    text: String,
    color: Color,
    style: TextStyle,
    modifier: Modifier = Modifier,
    narration: Boolean = false,
    render: Boolean = true,
) {
    // When narration is false this list is empty. none() is true on an empty list, so the whole
    // text goes straight to LinkedMessageText with the caller's modifier.
    val lines = remember(text, narration) {
        if (narration) MessageNarration.lines(text)
        else emptyList()
    }
    if (lines.none { it.aside }) {
        LinkedMessageText(
            text = text,
            color = color,
            style = style,
            modifier = modifier,
            render = render,
        )
        return
    }
    // This path runs only when at least one aside exists. The caller's modifier applies to this
    // column, not to the individual blocks.
    Column(modifier, verticalArrangement = Arrangement.Top) {
        // Merge consecutive prose lines into one block; asides stay separate
        val grouped = remember(lines) {
            // Example: prose A, prose B, aside C, prose D becomes "A\nB", C, D. Each run of prose
            // is joined with newlines into one non-aside line.
            buildList {
                var buffer = java.util.ArrayList<String>()
                fun flush() {
                    if (buffer.isNotEmpty()) {
                        add(MessageNarration.Line(buffer.joinToString("\n"), aside = false))
                        // A new buffer starts after each flush, so the next run of prose does not
                        // repeat lines already emitted.
                        buffer = java.util.ArrayList()
                    }
                }
                lines.forEach { line ->
                    if (line.aside) {
                        flush()
                        add(line)
                    } else buffer.add(line.text)
                }
                // The final flush emits any trailing run of prose that no aside closed off.
                flush()
            }
        }
        grouped.forEach { line ->
            val lineStyle = if (line.aside) {
                // Asides use a serif, upright, normal-weight face at 92% of the base size. For
                // example, 16sp becomes 14.72sp.
                style.copy(
                    fontFamily = androidx.compose.ui.text.font.FontFamily.Serif,
                    fontStyle = androidx.compose.ui.text.font.FontStyle.Normal,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Normal,
                    fontSize = style.fontSize * 0.92f,
                )
            } else style
            // Asides are faded relative to the given colour: alpha 1.0 becomes 0.76, and 0.5
            // becomes 0.38.
            val lineColor = if (line.aside) color.copy(alpha = color.alpha * 0.76f) else color
            // Asides are indented 8dp at the start and 4dp at the end, with 3dp above and below.
            // Prose blocks get no padding.
            val lineModifier = if (line.aside) {
                Modifier.padding(start = 8.dp, top = 3.dp, end = 4.dp, bottom = 3.dp)
            } else Modifier
            LinkedMessageText(
                text = line.text,
                color = lineColor,
                style = lineStyle,
                modifier = lineModifier,
                render = render,
            )
        }
    }
}

@Composable
private fun LinkedMessageText(
    text: String,
    color: Color,
    style: TextStyle,
    modifier: Modifier = Modifier,
    render: Boolean = true,
) {
    val rendering = LocalMessageRendering.current
    // Rich rendering needs all of these: the render flag, the rendering setting, a non-monospace
    // font, and text that MessageMarkup reports as needing rendering. Monospace text always stays
    // plain.
    val rich = render &&
        rendering.enabled &&
        style.fontFamily != androidx.compose.ui.text.font.FontFamily.Monospace &&
        remember(text) { MessageMarkup.needsRendering(text) }
    if (rich) {
        // The plain linked version is passed without the modifier, because the modifier is already
        // given to RichMessageText.
        RichMessageText(text, color, style, modifier) {
            PlainLinkedMessageText(text, color, style)
        }
        return
    }
    PlainLinkedMessageText(text, color, style, modifier)
}

@Composable
private fun PlainLinkedMessageText(
    text: String,
    color: Color,
    style: TextStyle,
    modifier: Modifier = Modifier,
) {
    val uriHandler = LocalUriHandler.current
    val context = LocalContext.current
    // ChatLinks splits the text into parts. Each part with a url becomes a link span, and every
    // other part is appended as plain text.
    val parts = remember(text) { ChatLinks.parts(text) }
    // Style is not a key because it is applied by Text below. Only the colour is baked into the
    // link spans.
    val annotated: AnnotatedString = remember(parts, color, uriHandler, context) {
        buildAnnotatedString {
            parts.forEach { part ->
                val url = part.url
                if (url == null) {
                    append(part.text)
                } else {
                    // The visible text is part.text while the link opens part.url. Links use the
                    // message colour, medium weight and an underline.
                    withLink(
                        LinkAnnotation.Url(
                            url = url,
                            styles = TextLinkStyles(
                                SpanStyle(
                                    color = color,
                                    fontWeight = FontWeight.Medium,
                                    textDecoration = TextDecoration.Underline,
                                ),
                            ),
                            linkInteractionListener = {
                                val result = runCatching { uriHandler.openUri(url) }
                                if (result.isFailure) {
                                    // The toast text differs from PhotoAttribution's, because a
                                    // message can be long-pressed to copy the link instead.
                                    Toast
                                        .makeText(
                                            context,
                                            "链接暂时打不开，可以长按消息复制",
                                            Toast.LENGTH_SHORT,
                                        )
                                        .show()
                                }
                            },
                        ),
                    ) { append(part.text) }
                }
            }
        }
    }
    Text(text = annotated, modifier = modifier, color = color, style = style)
}

@Composable
fun SelectMessageTextDialog(text: String, style: TextStyle, onDismiss: () -> Unit) {
    val palette = LocalGlassPalette.current
    // Dismissing the dialog from outside or with back calls the same onDismiss as the close
    // button.
    Dialog(onDismissRequest = onDismiss) {
        GlassSurface(
            Modifier.fillMaxWidth(),
            style = palette.card,
            shape = GlassShape.Rounded(28.dp),
            contentPadding = PaddingValues(20.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Text("选择文字", color = palette.content, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                Text("长按文字，拖动两端选取，再点复制", color = palette.contentSecondary, fontSize = 12.sp)
                // SelectionContainer lets the user select and copy the text. The height is capped
                // at 420dp, and longer text scrolls inside the dialog.
                SelectionContainer {
                    Text(
                        text = text,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 420.dp)
                            .verticalScroll(rememberScrollState())
                            .padding(vertical = 8.dp),
                        color = palette.content,
                        style = style,
                    )
                }
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
                    Text("关闭", color = palette.content)
                }
            }
        }
    }
}
