/*
 * Shows HTML interactive cards in Compose in two places: a chat bubble and a dialog wall of pinned
 * cards. Both places render through SandboxedCardWebView. That function merges the card's HTML,
 * its saved state JSON and theme CSS variables with InteractiveCards.wrapHtml, then loads the
 * result into a WebView with file, content, storage, network and navigation access turned off. The
 * page calls back through a JavaScript object named _AstraNative. Its saveState and sendEvent
 * calls are posted to the WebView's thread and passed to whichever callbacks the latest
 * composition supplied.
 */
package com.ixlavio.cleos.ui.chat

import android.annotation.SuppressLint
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PushPin as OutlinedPushPin
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material.icons.rounded.UnfoldLess
import androidx.compose.material.icons.rounded.UnfoldMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.ixlavio.cleos.data.InteractiveCard
import com.ixlavio.cleos.data.InteractiveCards
import com.ixlavio.cleos.data.PinnedCard
import com.ixlavio.cleos.glass.GlassPalette
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.GlassAlertDialog
import com.ixlavio.cleos.ui.common.GlassDialogPill
import kotlin.math.roundToInt

/** 互动卡片气泡：标题栏带展开/收起与固定按钮，下方由 [SandboxedCardWebView] 渲染卡片内容。 */
@Composable
fun InteractiveCardBubble(
    card: InteractiveCard,
    pinned: Boolean,
    modifier: Modifier = Modifier,
    onSaveState: (String) -> Unit,
    onSendEvent: (String) -> Unit,
    onTogglePin: () -> Unit,
) {
    val palette = LocalGlassPalette.current
    // The expanded flag is keyed on card.id, so the same bubble slot showing a different card
    // starts collapsed again; it lives only while the bubble stays in composition.
    var expanded by remember(card.id) { mutableStateOf(false) }
    // Collapsed height is the card's own height clamped to 140..520; expanded adds 140 and caps at
    // 520. For example, heightDp 300 gives 300 collapsed and 440 expanded, 450 gives 450 and 520,
    // and 80 gives 140 and 220.
    val displayHeight = if (expanded) (card.heightDp + 140).coerceAtMost(520) else card.heightDp.coerceIn(140, 520)
    GlassSurface(
        modifier = modifier,
        style = palette.bubble,
        shape = GlassShape.Rounded(20.dp),
        contentPadding = PaddingValues(10.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(Icons.Rounded.Code, null, modifier = Modifier.size(16.dp), tint = palette.accentContent)
                Text(
                    text = card.title.ifBlank { "互动卡片" },
                    modifier = Modifier.weight(1f),
                    color = palette.content,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Toggling only changes the height passed down. The WebView's document does not
                // depend on height, so the card resizes without reloading.
                Box(
                    modifier = Modifier.size(28.dp).clip(RoundedCornerShape(8.dp))
                        .clickable(
                            onClickLabel = if (expanded) "收起卡片高度" else "展开卡片高度",
                            role = Role.Button
                        ) { expanded = !expanded },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        if (expanded) Icons.Rounded.UnfoldLess else Icons.Rounded.UnfoldMore,
                        contentDescription = null, modifier = Modifier.size(16.dp), tint = palette.contentSecondary,
                    )
                }
                // The caller owns the pin state; pinned here only picks the icon, its tint and the
                // accessibility labels.
                Box(
                    modifier = Modifier.size(28.dp).clip(RoundedCornerShape(8.dp))
                        .clickable(
                            onClickLabel = if (pinned) "从卡片墙取消固定" else "固定到卡片墙",
                            role = Role.Button
                        ) { onTogglePin() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = if (pinned) Icons.Rounded.PushPin else Icons.Outlined.OutlinedPushPin,
                        contentDescription = if (pinned) "已固定" else "固定",
                        modifier = Modifier.size(16.dp),
                        tint = if (pinned) palette.accentContent else palette.contentSecondary,
                    )
                }
            }
            // The bubble's callbacks are passed through unchanged, so one bubble's saveState and
            // sendEvent reach the handlers given for that card.
            SandboxedCardWebView(
                cardId = card.id,
                html = card.html,
                stateJson = card.stateJson,
                heightDp = displayHeight,
                palette = palette,
                onSaveState = onSaveState,
                onSendEvent = onSendEvent,
            )
        }
    }
}

/** 已固定卡片墙：列出该 AI 的固定卡片，复用同一套 WebView 运行时（卡片自带完整 state，可独立操作）。 */
@Composable
fun PinnedCardsSheet(
    cards: List<PinnedCard>,
    aiName: String,
    onSaveState: (String, String) -> Unit,
    onSendEvent: (String, String) -> Unit,
    onUnpin: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val palette = LocalGlassPalette.current
    GlassAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { GlassDialogPill("关闭", onDismiss, primary = true) },
        title = {
            Text(
                text = "${aiName.ifBlank { "TA" }}的固定卡片墙 (${cards.size})",
                color = palette.content, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            )
        },
        text = {
            if (cards.isEmpty()) {
                // The hint is shown instead of the list when no cards are pinned; the title still
                // shows the count (0).
                Text(
                    text = "还没有固定卡片；点击聊天里任意互动卡片右上角的图钉就能收藏到这里。",
                    color = palette.contentSecondary, fontSize = 13.sp, lineHeight = 19.sp,
                )
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 460.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Items are keyed by pinned.id, so each card keeps its own composition and
                    // WebView when the list changes; LazyColumn rejects duplicate keys, so ids
                    // must be unique. The WebView gets the id prefixed with "pin:", so its
                    // document cache key differs from any chat bubble for the same card. Each
                    // callback binds pinned.id, so one handler serves every card.
                    items(cards, key = { it.id }) { pinned ->
                        Column(
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    pinned.title.ifBlank { "互动卡片" }, modifier = Modifier.weight(1f),
                                    color = palette.content, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                                )
                                // Unpinning reports only the id; removal from the list is left to
                                // the caller's state.
                                Box(
                                    modifier = Modifier.size(26.dp).clip(RoundedCornerShape(8.dp))
                                        .clickable(onClickLabel = "取消固定", role = Role.Button) { onUnpin(pinned.id) },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Icon(Icons.Rounded.PushPin, null, modifier = Modifier.size(15.dp), tint = palette.accentContent)
                                }
                            }
                            // 与聊天气泡同一沙箱运行时，独立 state
                            SandboxedCardWebView(
                                cardId = "pin:${pinned.id}",
                                html = pinned.html, stateJson = pinned.stateJson, heightDp = 200,
                                palette = palette,
                                onSaveState = { stateJson -> onSaveState(pinned.id, stateJson) },
                                onSendEvent = { event -> onSendEvent(pinned.id, event) },
                            )
                        }
                    }
                }
            }
        },
    )
}

/**
 * Builds a themed, sandboxed WebView for one card and keeps it alive across recompositions. It
 * reloads only when the wrapped document string changes. Bridge calls from the page go through the
 * rememberUpdatedState holders, so replacing the callbacks never needs a new WebView.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun SandboxedCardWebView(
    cardId: String,
    html: String,
    stateJson: String,
    heightDp: Int,
    palette: GlassPalette,
    onSaveState: (String) -> Unit,
    onSendEvent: (String) -> Unit,
) {
    // WebView 与 JS 桥只在 factory 中创建一次，这里提供稳定的回调转发点，
    // 让桥始终调用最新的回调。
    val latestSaveState by rememberUpdatedState(onSaveState)
    // The factory's bridge reads these delegates when JS calls it, not when the WebView is
    // created, so it always sees the newest lambdas.
    val latestSendEvent by rememberUpdatedState(onSendEvent)
    // 把当前主题映射为卡片可用的 `--astra-*` CSS 变量。
    val themeVariables = remember(
        palette.dark, palette.accent, palette.content, palette.contentSecondary,
    ) {
        // The map is rebuilt only when dark mode, accent, content or secondary content colours
        // change. A theme change therefore produces a new wrappedHtml and a reload, while other
        // palette changes do not. --astra-dark is "1" or "0" so scripts can test it.
        mapOf(
            "--astra-dark" to if (palette.dark) "1" else "0",
            "--astra-bg" to if (palette.dark) "rgba(22, 25, 34, 0.55)"
                else "rgba(255, 255, 255, 0.65)",
            "--astra-surface" to if (palette.dark) "rgba(255, 255, 255, 0.08)"
                else "rgba(255, 255, 255, 0.72)",
            "--astra-text" to toCssRgba(palette.content),
            "--astra-text-secondary" to toCssRgba(palette.contentSecondary),
            "--astra-accent" to toCssRgba(palette.accent),
            "--astra-border" to if (palette.dark) "rgba(255, 255, 255, 0.14)"
                else "rgba(0, 0, 0, 0.08)",
        )
    }
    // stateJson is not a remember key, so a new stateJson with the same cardId, html and theme
    // reuses the earlier document. State the card saves through the bridge and gets back as a new
    // stateJson therefore does not reload a live page.
    val wrappedHtml = remember(cardId, html, themeVariables) {
        InteractiveCards.wrapHtml(
            sanitizedBodyOrDoc = html,
            stateJson = stateJson,
            cssVars = themeVariables,
        )
    }
    // This translucent fill sits behind the transparent WebView, so cards without their own
    // background still read as a panel on either theme.
    val background = if (palette.dark) {
        androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.18f)
    } else {
        androidx.compose.ui.graphics.Color.White.copy(alpha = 0.35f)
    }
    Box(
        modifier = Modifier.fillMaxWidth().height(heightDp.dp).clip(RoundedCornerShape(14.dp)).background(background),
        contentAlignment = Alignment.TopStart,
    ) {
        // The factory runs once per composition instance, and update runs after it and on every
        // recomposition. That is why the document is loaded in the factory and then compared in
        // update.
        AndroidView(
            modifier = Modifier.fillMaxWidth().height(heightDp.dp),
            factory = { context ->
                WebView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // A transparent WebView lets the rounded, tinted Box show through.
                    setBackgroundColor(android.graphics.Color.TRANSPARENT)
                    settings.apply {
                        // JavaScript is needed for card scripts and the _AstraNative bridge; the
                        // @SuppressLint above covers this setting.
                        javaScriptEnabled = true
                        loadsImagesAutomatically = true
                        // File and content URLs are closed off, so the page cannot read local or
                        // provider data by URL.
                        allowFileAccess = false
                        allowContentAccess = false
                        @Suppress("DEPRECATION")
                        allowFileAccessFromFileURLs = false
                        @Suppress("DEPRECATION")
                        allowUniversalAccessFromFileURLs = false
                        // With database and DOM storage off, a card keeps no storage of its own;
                        // persistent state goes only through saveState.
                        databaseEnabled = false
                        domStorageEnabled = false
                        // Network loads are blocked, so the page can use only what is inside the
                        // loaded document.
                        blockNetworkLoads = true
                        // No-cache mode keeps the WebView from reusing stored responses.
                        cacheMode = WebSettings.LOAD_NO_CACHE
                        setSupportZoom(false)
                    }
                    // This sets the page's navigator.onLine to false, matching the blocked
                    // network.
                    setNetworkAvailable(false)
                    // Returning true for every request cancels link clicks and script navigations.
                    // The initial loadDataWithBaseURL does not go through this callback.
                    webViewClient = object : WebViewClient() {
                        // 卡片内不允许跳转
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true
                    }
                    // JS 调用可能来自非主线程，统一切回 WebView 所在线程再转发
                    val bridge = object {
                        // Android calls JavascriptInterface methods on a background thread.
                        // View.post moves the callback onto the WebView's UI thread before it
                        // touches Compose state.
                        @JavascriptInterface
                        fun saveState(json: String) {
                            post { latestSaveState(json) }
                        }

                        @JavascriptInterface
                        fun sendEvent(json: String) {
                            post { latestSendEvent(json) }
                        }
                    }
                    // Every card page sees the bridge as window._AstraNative; onRelease removes
                    // the same name before destroying the view.
                    addJavascriptInterface(bridge, "_AstraNative")
                    // The tag records which document is loaded, so update can skip identical
                    // reloads.
                    tag = wrappedHtml
                    // The https base URL gives the page an https origin and resolves relative
                    // references against it; the null history URL means none is set.
                    loadDataWithBaseURL(
                        "https://card.local/", wrappedHtml,
                        "text/html", "UTF-8", null,
                    )
                }
            },
            update = { webView ->
                if (webView.tag != wrappedHtml) {
                    // 只有实际文档变化时才重载，避免 Compose 重组销毁前端内部状态。
                    webView.tag = wrappedHtml
                    // String equality on the tag means only a changed document reloads the page
                    // and resets the card's in-page state.
                    webView.loadDataWithBaseURL(
                        "https://card.local/", wrappedHtml,
                        "text/html", "UTF-8", null,
                    )
                }
            },
            onRelease = { webView ->
                runCatching { webView.stopLoading() }
                runCatching { webView.removeJavascriptInterface("_AstraNative") }
                runCatching { webView.destroy() }
            },
        )
    }
}

/** 把 Compose 颜色转为 CSS `rgba(r, g, b, a)`，alpha 保留两位小数。 */
private fun toCssRgba(color: Color): String {
    // toArgb converts to an sRGB packed Int with alpha in the top byte.
    val argb = color.toArgb()
    // Masking with 0xFF removes the sign bits that arithmetic shr copies from a high alpha byte.
    // For 0xFF336699: r=51, g=102, b=153.
    val r = (argb shr 16) and 0xFF
    val g = (argb shr 8) and 0xFF
    val b = argb and 0xFF
    // Alpha is rounded to hundredths: 0.555 gives 56/100 = 0.56, and opaque gives 1.0. The output
    // is then "rgba(51, 102, 153, 1.0)".
    val a = (color.alpha * 100f).roundToInt() / 100f
    return "rgba($r, $g, $b, $a)"
}
