/*
 * Turns model-written HTML into a self-contained offline card document, and turns stored card data
 * into text for the model. sanitizeHtml strips a code fence and rejects empty or oversized input.
 * It then deletes external scripts, links, external src/href attributes and nested-browsing tags,
 * and rejects any network API left in the text. wrapHtml takes that output and embeds the
 * persisted state through escapeForScriptTag. It also adds a CSP meta tag, theme variables and the
 * Astra shim to the head, or builds a new document. wrapHtml does no filtering itself, so its
 * input must come from sanitizeHtml.
 */
package com.ixlavio.cleos.data

import com.ixlavio.cleos.ai.ToolFailure
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 可运行的交互卡片：一段隔离 HTML，在聊天气泡里直接操作；它通过注入的 `Astra` 垫片
 * （getState/saveState/sendEvent/haptic）与原生端 `_AstraNative` 通信。
 *
 * 这里只放纯数据层的东西：消息格式常量、HTML 的清洗 / 包装（CSS 变量注入 + Bridge
 * 垫片）、序列化、以及把卡片摘要 / 事件文本变成喂给模型的文字。
 */
object InteractiveCards {

    /** 卡片消息落库时用的 role。 */
    const val MESSAGE_ROLE = "interactive_card"

    /** 模型给的卡片源码上限。超过就拒。 */
    const val MAX_HTML_CHARS = 48_000

    /** 持久化状态 JSON 上限。 */
    const val MAX_STATE_CHARS = 8_192

    /** WebView 内容高度钳制（dp）。 */
    const val MIN_HEIGHT_DP = 140
    const val MAX_HEIGHT_DP = 520

    /** WebView 的 base URL：一个保留的 .local 域名，而不是 file:// 或 about:blank。 */
    const val BASE_URL = "https://card.local/"

    /**
     * One shared config for encode and decode: unknown keys in stored records are skipped instead
     * of failing the decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        // Fields still at their default values are written too, so stored JSON always lists every
        // field.
        encodeDefaults = true
    }

    fun encode(card: InteractiveCard): String = json.encodeToString(card)

    /** 解析失败返回 null。 */
    fun decode(raw: String): InteractiveCard? =
        runCatching { json.decodeFromString<InteractiveCard>(raw) }.getOrNull()

    /**
     * Matches the opening fence with an optional language tag such as ```html plus its line break;
     * FENCE_TAIL matches the closing fence and the line break before it.
     */
    private val FENCE_HEAD = Regex("^\\s*```[a-zA-Z0-9_-]*\\r?\\n?")
    private val FENCE_TAIL = Regex("\\r?\\n?```\\s*$")

    /** 去掉模型偶尔包上的 ``` 代码围栏（```html ... ```），保留里面的 HTML。 */
    fun stripCodeFence(raw: String): String {
        val t = raw.trim()
        if (!t.startsWith("```")) return t
        // Each pattern is removed once, so "```html\n<p>x</p>\n```" becomes "<p>x</p>"; without a
        // closing fence only the head is removed.
        return t.replaceFirst(FENCE_HEAD, "").replaceFirst(FENCE_TAIL, "").trim()
    }

    /**
     * Each of these elements is removed together with its content in sanitizeHtml.
     */
    private val BLOCK_TAGS = listOf("iframe", "object", "embed", "base")

    // 外链加载一律禁止：外部脚本 / 样式整段剥掉（清洗而非拒绝），只留内联脚本。
    private val EXTERNAL_SCRIPT_SRC = Regex(
        "<script\\b[^>]*\\bsrc\\s*=[^>]*>[\\s\\S]*?</script\\s*>", RegexOption.IGNORE_CASE)
    /**
     * Runs after the paired form, so it only catches external script tags left without a matching
     * </script>.
     */
    private val EXTERNAL_SCRIPT_SELF = Regex(
        "<script\\b[^>]*\\bsrc\\s*=[^>]*/?>", RegexOption.IGNORE_CASE)
    /**
     * Only href values beginning with http(s):, // or file: in double or single quotes match.
     */
    private val EXTERNAL_LINK = Regex(
        "<link\\b[^>]*\\bhref\\s*=\\s*(?:\"\\s*(?:https?:|//|file:)[^\"]*\"|'\\s*(?:https?:|//|file:)[^']*')[^>]*/?>",
        RegexOption.IGNORE_CASE)
    // 任意带外部协议的 src/href：远程资源与外跳链接。
    // data:/blob: 不匹配这里，保留；其余按外链剥掉，并由 CSP 兜底。
    private val EXTERNAL_SRC = Regex(
        "\\b(?:src|href)\\s*=\\s*(?:\"\\s*(?:https?:|file:|ftp:|javascript:)[^\"]*\"|'\\s*(?:https?:|file:|ftp:|javascript:)[^']*')",
        RegexOption.IGNORE_CASE)

    // JS 里若出现这些联网能力就当卡片越界拒掉。
    // CSP 是真正的硬闸，这里先早报给用户一句人话。
    private val FORBIDDEN_NETWORK_JS = Regex(
        "\\b(?:fetch\\s*\\(|XMLHttpRequest\\b|WebSocket\\b|EventSource\\b|navigator\\.sendBeacon\\b|importScripts\\b)")

    /**
     * 校验并清洗模型给的 HTML：只做几项机械拦截（空 / 太长 / 含外链 <script>/<iframe>/联网 JS），
     * 不去"理解"内容。
     */
    @Throws(ToolFailure::class)
    fun sanitizeHtml(rawHtml: String): String {
        val html = stripCodeFence(rawHtml)
        // Checked after fence stripping and trimming, so whitespace-only input or a bare fence
        // also fails here.
        if (html.isEmpty()) throw ToolFailure("卡片的 HTML 内容是空的。", "卡片代码为空")
        // Length is counted in UTF-16 chars after fence stripping.
        if (html.length > MAX_HTML_CHARS) {
            throw ToolFailure(
                "卡片代码太长了（超过 $MAX_HTML_CHARS 字），精简一些再试试。", "卡片代码过长")
        }
        var out = html
        // 清洗外链加载（替换成空而非拒绝）：外脚本 / link 样式 / 远程资源 src 一律拿掉，
        // 内联 <script> 与 data:/blob: 资源保留。
        out = EXTERNAL_SCRIPT_SRC.replace(out, "")
        out = EXTERNAL_SCRIPT_SELF.replace(out, "")
        out = EXTERNAL_LINK.replace(out, "")
        out = EXTERNAL_SRC.replace(out, "")
        // 不接受嵌套浏览能力：整段移除，外加裸开标签兜底。
        BLOCK_TAGS.forEach { tag ->
            out = out.replace(Regex("<$tag\\b[^>]*>[\\s\\S]*?</$tag\\s*>", RegexOption.IGNORE_CASE), "")
            // Second pass removes opening tags that have no closing tag, for example an `<iframe
            // ...>` with no `</iframe>`.
            out = out.replace(Regex("<$tag\\b[^>]*/?>", RegexOption.IGNORE_CASE), "")
        }
        // Runs on the stripped text, so code inside removed external tags cannot trigger it; any
        // remaining match, even in plain text, rejects the card.
        if (FORBIDDEN_NETWORK_JS.containsMatchIn(out)) {
            throw ToolFailure(
                "卡片在完全离线的沙箱里运行，不能使用 fetch / XMLHttpRequest / WebSocket 等联网接口。",
                "不能调用联网接口")
        }
        // Returns the cleaned, fence-free HTML that wrapHtml expects.
        return out
    }

    /**
     * 把清洗后的 HTML 包成可在 WebView 里跑的完整文档：
     *  - 注入 :root CSS 变量（主题色），`--astra-dark` 为 "1" 时用深色 color-scheme；
     *  - 注入 `Astra` Bridge 垫片（内联），提供 getState/saveState/sendEvent/haptic；
     *  - `<meta>` CSP：default-src 'none' 封死一切网络与外链，仅放行内联 style/script 与 data: 资源。
     * @param sanitizedBodyOrDoc 已过 [sanitizeHtml] 的 HTML（里面可能是完整 <html> 或纯片段）
     * @param stateJson 当前持久化状态（注入初始值）
     */
    fun wrapHtml(
        sanitizedBodyOrDoc: String,
        stateJson: String,
        cssVars: Map<String, String>,
    ): String {
        // {"--astra-text": "#222", "--astra-dark": "1"} becomes "--astra-text: #222; --astra-dark:
        // 1"; keys and values are inserted verbatim.
        val varsBlock = cssVars.entries.joinToString("; ") { "${it.key}: ${it.value}" }
        // Blank state becomes "{}", then it is cut to MAX_STATE_CHARS, then escaped for the script
        // tag, in that order.
        val safeState = escapeForScriptTag(stateJson.trim().ifEmpty { "{}" }.take(MAX_STATE_CHARS))
        // The shim keeps a parsed copy of the state and forwards stringified JSON to _AstraNative
        // only when that object and method exist. sendEvent drops blank text. Every call swallows
        // exceptions, so card script keeps running.
        val bridgeAndStyle = """
            <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no">
            <meta http-equiv="Content-Security-Policy" content="default-src 'none'; style-src 'unsafe-inline'; script-src 'unsafe-inline'; img-src data: blob:; font-src data:;">
            <style>
              :root { $varsBlock; font-family: -apple-system, BlinkMacSystemFont, "PingFang SC", "Microsoft YaHei", sans-serif; color-scheme: ${if (cssVars["--astra-dark"] == "1") "dark" else "light"}; }
              * { box-sizing: border-box; -webkit-tap-highlight-color: transparent; }
              html, body { margin: 0; padding: 0; width: 100%; min-height: 100%; background: transparent; color: var(--astra-text); font-size: 14px; line-height: 1.45; overflow-x: hidden; }
              button, input, textarea, select { font: inherit; color: inherit; }
            </style>
            <script>
              (function() {
                var __rawState = $safeState;
                var __parsedState = (typeof __rawState === "string") ? (function(){ try { return JSON.parse(__rawState); } catch (e) { return {}; } })() : (__rawState || {});
                window.Astra = {
                  getState: function() { return __parsedState; },
                  saveState: function(next) {
                    try {
                      __parsedState = (typeof next === "string") ? JSON.parse(next) : (next || {});
                      var s = JSON.stringify(__parsedState);
                      if (window._AstraNative && window._AstraNative.saveState) window._AstraNative.saveState(s);
                    } catch (e) {}
                  },
                  sendEvent: function(text) {
                    try {
                      var clean = String(text == null ? "" : text).trim();
                      if (clean && window._AstraNative && window._AstraNative.sendEvent) window._AstraNative.sendEvent(clean);
                    } catch (e) {}
                  },
                  haptic: function() {
                    try { if (window._AstraNative && window._AstraNative.haptic) window._AstraNative.haptic(); } catch (e) {}
                  }
                };
              })();
            </script>
        """.trimIndent()

        val doc = sanitizedBodyOrDoc
        // Any "<html" in the text chooses the in-place insertion; a fragment is wrapped in a new
        // document with its own body.
        return if (Regex("<html\\b", RegexOption.IGNORE_CASE).containsMatchIn(doc)) {
            // 已有 <html> 外壳——把桥+meta+style 塞进 <head>，保持原结构。
            val headOpen = Regex("<head\\b[^>]*>", RegexOption.IGNORE_CASE).find(doc)
            if (headOpen != null) {
                // Inserts right after the first head tag's ">", for example after "<head>" in
                // "<html><head><title>".
                val idx = headOpen.range.last + 1
                doc.substring(0, idx) + "\n" + bridgeAndStyle + "\n" + doc.substring(idx)
            } else {
                // 有 <html> 却没 <head>：在 <html> 后插一个 head
                val htmlOpen = Regex("<html\\b[^>]*>", RegexOption.IGNORE_CASE).find(doc)
                if (htmlOpen != null) {
                    val idx = htmlOpen.range.last + 1
                    // This branch is reached when "<html" has no closing ">"; the whole text then
                    // goes into a new body.
                    doc.substring(0, idx) + "\n<head>\n" + bridgeAndStyle + "\n</head>\n" + doc.substring(idx)
                } else "<!doctype html><html><head>$bridgeAndStyle</head><body>$doc</body></html>"
            }
        } else {
            "<!doctype html><html><head>$bridgeAndStyle</head><body>$doc</body></html>"
        }
    }

    /**
     * 把 JSON 文本嵌进一段 JS 字面量：不以 `{` / `[` 开头的一律换成 `{}`，
     * 再把 `<`、`>`、U+2028/2029 转义，防止闭合 <script> 或断行。
     */
    private fun escapeForScriptTag(jsonText: String): String {
        // Anything not starting with { or [, such as a number or a quoted string, becomes {}, so
        // the shim's string branch is not reached from this path.
        val safe = if (jsonText.startsWith("{") || jsonText.startsWith("[")) jsonText else "{}"
        return safe
            .replace("<", "\\u003c")
            .replace(">", "\\u003e")
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029")
    }

    /** 给模型看的卡片摘要：只露标题 + 当前状态要点（前 120 字）。 */
    fun modelSummary(card: InteractiveCard): String {
        // For state {"score":3} this yields "，当前状态：{\"score\":3}"; empty or "{}" adds nothing, and
        // longer states are cut to 120 chars.
        val stateNote = card.stateJson.trim().let { s ->
            if (s.isEmpty() || s == "{}") "" else "，当前状态：${s.take(120)}"
        }
        // The title is inserted verbatim between 《》.
        return "（你在聊天里放置了一张可运行互动卡片《${card.title}》$stateNote）"
    }

    /** 喂给模型的「对方点了操作」文本，加上卡片标题作为上下文前缀。 */
    fun eventModelNotice(title: String, eventText: String): String =
        "[对方在卡片《$title》里点按操作：$eventText]"
}
