package com.ixlavio.cleos.ai

import java.nio.charset.StandardCharsets
import java.util.Base64
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * AI 绘图工具共用的**纯逻辑**清洗/校验层：尺寸钳制、Markdown 围栏剥离、SVG/Canvas 代码卫生检查、
 * 尺寸注入与渲染用 HTML 构造。
 *
 * 设计要点：
 * - **非绘图内容自校正**：AI 常把 SVG 包在 ```` ```svg ``` ```` 围栏里或前后夹杂说明文字；
 *   [sanitizeSvg] 自动剥围栏、截取根 `<svg>` 段；真正无法挽救的
 *   （无根标签、未闭合、混乱）抛 [ToolFailure] 引导 LLM 重试
 * - **本地沙箱防逃逸**：SVG 剔除 `<script>`/`<foreignObject>`/事件处理属性/`javascript:` 链接，
 *   Canvas 代码禁用外部接口（`fetch`/`XMLHttpRequest`/`WebSocket`/`window.open` 等）；
 *   此处只负责"灰名单"级别的卫生
 * - **尺寸可选**：宽高均为 [MIN_SIZE]-[MAX_SIZE] 间的可选参数，默认 [DEFAULT_SIZE]
 */
object CodeImageSanitizer {

    /** 默认输出尺寸（正方形）。 */
    const val DEFAULT_SIZE = 720

    /** 允许的最小/最大边长（越界时钳制而非拒绝）。 */
    const val MIN_SIZE = 256
    const val MAX_SIZE = 1024

    /** 代码长度上限（字符数），超出时拒绝。 */
    const val MAX_CODE_CHARS = 40_000

    /** 输出图片文件大小上限（字节）。 */
    const val MAX_PNG_BYTES = 2 * 1024 * 1024

    // ---- 格式解析：把工具参数的 format 文本映射为枚举；未知值返回 null 表示参数非法 ----

    /**
     * 把 `format` 参数文本解析为 [CodeImageFormat]；识别不了返回 null。
     *
     * @param raw 原始参数文本（可大小写/首尾空白混杂）
     * @return 解析出的格式；未知/空白返回 null
     */
    fun parseFormat(raw: String): CodeImageFormat? {
        // Surrounding blanks and case are ignored, so " SVG " gives Svg and blank input gives
        // null.
        return when (raw.trim().lowercase()) {
            "svg" -> CodeImageFormat.Svg
            "canvas", "js", "javascript", "canvas2d" -> CodeImageFormat.Canvas
            else -> null
        }
    }

    /**
     * 钳制宽高到合法区间并补默认值。
     *
     * @param width 期望宽度（px，可空 → 默认）
     * @param height 期望高度（px，可空 → 默认）
     * @return 钳制后的 (width, height)
     */
    fun clampSize(width: Int?, height: Int?): Pair<Int, Int> {
        // Out-of-range sizes are clamped, not rejected: null → 720, 100 → 256, 4096 → 1024.
        val w = (width ?: DEFAULT_SIZE).coerceIn(MIN_SIZE, MAX_SIZE)
        val h = (height ?: DEFAULT_SIZE).coerceIn(MIN_SIZE, MAX_SIZE)
        return w to h
    }

    /**
     * 去掉 Markdown 代码围栏（````svg ... ```` / ```` ```js ... ``` ````），保留围栏内的纯代码。
     * 无围栏时原样返回（已 trim）。
     *
     * @param raw 可能带围栏的原始代码文本
     * @return 去围栏后的纯代码
     */
    fun stripCodeFence(raw: String): String {
        val trimmed = raw.trim()
        // A fence only counts when it opens the text. Text with prose before the fence comes back
        // trimmed but otherwise unchanged.
        if (!trimmed.startsWith("```")) return trimmed
        // 去开头围栏行（含语言标记）与结尾围栏
        val withoutFence = trimmed
            .replaceFirst(FENCE_HEAD, "")
            .replaceFirst(FENCE_TAIL, "")
        // Blank lines left inside the fence are trimmed away.
        return withoutFence.trim()
    }

    /**
     * 把 SVG 代码清洗并校验为可光栅化内容。
     *
     * - 剥围栏、长度/结构校验（需有根 `<svg>` 且闭合）
     * - 剔除 `<script>`/`<foreignObject>`/`<iframe>`/`<object>`/`<embed>` 等可执行或越权标签
     * - 剔除内联事件处理属性（`on*=...`）与指向 http(s)/file/javascript/ftp 的 `href/xlink:href`
     * - 无 `xmlns` 时补标准命名空间；无显式 `width/height/viewBox` 时用传入尺寸补齐
     *
     * @param raw AI 返回的 SVG 代码（可能含围栏/说明文字）
     * @param width 补尺寸用的宽
     * @param height 补尺寸用的高
     * @return 清洗后的纯 SVG 文本
     * @throws ToolFailure 代码为空、过长、无有效根标签、混乱不可挽救时
     */
    fun sanitizeSvg(raw: String, width: Int, height: Int): String {
        val cleaned = stripCodeFence(raw)
        // Emptiness is checked after stripping, so input that is only a fence counts as empty.
        if (cleaned.isEmpty()) throw ToolFailure("SVG 代码为空，无法画图。", "绘图代码为空")
        if (cleaned.length > MAX_CODE_CHARS) {
            throw ToolFailure("SVG 代码过长（超过 $MAX_CODE_CHARS 字符），请精简图形后重试。", "代码过长")
        }

        // 截取根 <svg> ... </svg> 段（容忍前后说明文字）
        val openMatch = SVG_OPEN.find(cleaned)
            ?: throw ToolFailure("SVG 代码必须包含完整的 <svg ...> 根标签。", "SVG 缺少根标签")
        // The last closing tag is used so that nested or repeated closings keep the outermost root
        // together.
        val closeMatches = SVG_CLOSE.findAll(cleaned).toList()
        val closeMatch = closeMatches.lastOrNull()
            ?: throw ToolFailure("SVG 代码缺少闭合的 </svg> 标签。", "SVG 未闭合")
        // The last closing tag must start after the opening tag ends. Otherwise the substring
        // below would have a negative span.
        if (closeMatch.range.first < openMatch.range.last) {
            throw ToolFailure("SVG 标签顺序有误，请检查后重试。", "SVG 格式无效")
        }
        // The cut keeps both tags whole and drops any text before or after them.
        var svg = cleaned.substring(openMatch.range.first, closeMatch.range.last + 1)

        // 剔除可执行/越权标签（含自闭合形式），忽略大小写匹配
        for (tag in BLOCK_TAGS) {
            // The paired form runs first so that the body between the tags goes too. The
            // single-tag pattern after it then removes self-closing or unmatched opening tags.
            // Swapping the two would leave the inner content behind.
            svg = svg.replace(Regex("""<$tag\b[^>]*>[\s\S]*?</$tag\s*>""", RegexOption.IGNORE_CASE), "")
            svg = svg.replace(Regex("""<$tag\b[^>]*/?>""", RegexOption.IGNORE_CASE), "")
        }
        // 剔除内联事件处理属性 onload=... / onclick=... 等
        svg = svg.replace(INLINE_HANDLER, "")
        // 剔除指向外部协议的链接；CSS url() 中不含 `#` 的替换为 none
        svg = svg.replace(EXTERNAL_HREF, "")
        // A matched url() containing '#' is kept as is. Any other match becomes none, so the style
        // property stays valid.
        svg = svg.replace(EXTERNAL_CSS_URL) { mr -> if (mr.value.contains("#")) mr.value else "none" }

        // 根标签属性补齐：xmlns / width / height / viewBox
        val rootAfter = SVG_OPEN.find(svg) ?: throw ToolFailure("SVG 根标签在清洗后无效，请重写。", "SVG 无效")
        var root = rootAfter.value
        val inject = buildString {
            // Each attribute check looks only at the root tag text, not at child elements.
            if (!Regex("""\bxmlns\s*=""", RegexOption.IGNORE_CASE).containsMatchIn(root)) {
                append(""" xmlns="http://www.w3.org/2000/svg"""")
            }
            if (!Regex("""\bwidth\s*=""", RegexOption.IGNORE_CASE).containsMatchIn(root)) {
                append(""" width="$width"""")
            }
            if (!Regex("""\bheight\s*=""", RegexOption.IGNORE_CASE).containsMatchIn(root)) {
                append(""" height="$height"""")
            }
            // 无 viewBox 时基于尺寸补一个
            if (!Regex("""\bviewBox\s*=""", RegexOption.IGNORE_CASE).containsMatchIn(root)) {
                // With the default size, the result is viewBox="0 0 720 720".
                append(""" viewBox="0 0 $width $height"""")
            }
        }
        if (inject.isNotEmpty()) {
            // 插在根标签末尾的 `>` 之前
            val closeIdx = root.lastIndexOf('>')
            root = root.substring(0, closeIdx) + inject + ">"
            // The range belongs to the current string, since svg has not changed since the find.
            svg = svg.replaceRange(rootAfter.range, root)
        }

        // 补 XML 声明
        if (!XML_DECL.containsMatchIn(svg)) {
            // The declaration is placed ahead of the root tag.
            svg = """<?xml version="1.0" encoding="UTF-8"?>""" + "\n" + svg
        }
        return svg
    }

    /**
     * 清洗 Canvas 用 JavaScript 代码：剥围栏 + 校验长度 + 禁用外部接口灰名单。
     * 这里只做"明显越界"的拒绝。
     *
     * @param raw AI 返回的 JS 代码（可能含围栏）
     * @return 清洗后的代码
     * @throws ToolFailure 为空、过长、或包含禁用接口时
     */
    fun sanitizeCanvasJs(raw: String): String {
        val cleaned = stripCodeFence(raw)
        if (cleaned.isEmpty()) throw ToolFailure("Canvas 绘图代码为空，无法画图。", "绘图代码为空")
        if (cleaned.length > MAX_CODE_CHARS) {
            throw ToolFailure("Canvas 代码过长（超过 $MAX_CODE_CHARS 字符），请精简后重试。", "代码过长")
        }
        // Any substring occurrence rejects the code, including inside comments or strings.
        val forbidden = FORBIDDEN_JS.firstOrNull { cleaned.contains(it) }
        if (forbidden != null) {
            throw ToolFailure(
                "绘图代码包含本地沙箱禁止的接口（$forbidden），请只使用 Canvas 2D API 绘图。",
                "含受限接口"
            )
        }
        return cleaned
    }

    /**
     * 构造 SVG 渲染用的 HTML 文档：`data:image/svg+xml;base64,...` 图片 → Canvas → PNG，
     * 通过 `CleosDraw` 把 data-URL 回传。
     *
     * @param svg 已清洗的 SVG 文本
     * @param width 画布宽
     * @param height 画布高
     * @return 完整可加载的 HTML
     */
    fun buildSvgHtml(svg: String, width: Int, height: Int): String {
        // Base64 keeps quotes and line breaks in the SVG from breaking the JS string literal.
        // UTF-8 bytes keep non-ASCII text intact.
        val b64 = Base64.getEncoder().encodeToString(svg.toByteArray(StandardCharsets.UTF_8))
        // Both load failures and drawing exceptions are reported through CleosDraw.onError, so the
        // caller gets exactly one callback.
        return """
            <!DOCTYPE html>
            <html>
            <head><meta charset="utf-8"><meta http-equiv="Content-Security-Policy" content="$RENDER_CSP"></head>
            <body style="margin:0;padding:0;background:transparent;">
            <canvas id="c" width="$width" height="$height"></canvas>
            <script>
            (function() {
              try {
                var canvas = document.getElementById('c');
                var ctx = canvas.getContext('2d');
                var img = new Image();
                img.onload = function() {
                  try {
                    ctx.drawImage(img, 0, 0, $width, $height);
                    CleosDraw.onRendered(canvas.toDataURL('image/png'));
                  } catch (e) {
                    CleosDraw.onError(String(e && e.message || e));
                  }
                };
                img.onerror = function() {
                  CleosDraw.onError('SVG 解析或渲染失败，请检查标签与属性语法');
                };
                img.src = 'data:image/svg+xml;base64,$b64';
              } catch (e) {
                CleosDraw.onError(String(e && e.message || e));
              }
            })();
            </script>
            </body>
            </html>
        """.trimIndent()
    }

    /**
     * 构造 Canvas 用的 HTML 文档：把 AI 的 JS 以 Base64 编码注入，解码后用受遮蔽的参数执行
     * （外部接口名以 undefined 遮蔽），再把 Canvas 输出经 `CleosDraw` 回传 data-URL。
     *
     * @param jsCode 已清洗的 JS 代码
     * @param width 画布宽
     * @param height 画布高
     * @return 完整可加载的 HTML
     */
    fun buildCanvasHtml(jsCode: String, width: Int, height: Int): String {
        // atob yields one char per byte, so the script rebuilds the bytes and decodes them as
        // UTF-8 to restore non-ASCII text.
        val b64 = Base64.getEncoder().encodeToString(jsCode.toByteArray(StandardCharsets.UTF_8))
        // Parameter names and argument values in the script must stay in the same order. There are
        // 13 of each: the six drawing values come first, and the seven API names after them each
        // get undefined, hiding those globals inside the user code.
        return """
            <!DOCTYPE html>
            <html>
            <head><meta charset="utf-8"><meta http-equiv="Content-Security-Policy" content="$RENDER_CSP"></head>
            <body style="margin:0;padding:0;background:transparent;">
            <canvas id="c" width="$width" height="$height"></canvas>
            <script>
            (function() {
              try {
                var canvas = document.getElementById('c');
                var ctx = canvas.getContext('2d');
                var bytes = Uint8Array.from(atob('$b64'), function(ch) { return ch.charCodeAt(0); });
                var code = new TextDecoder('utf-8').decode(bytes);
                var fn = new Function(
                  'canvas', 'ctx', 'width', 'height', 'W', 'H',
                  'fetch', 'XMLHttpRequest', 'WebSocket', 'open', 'alert', 'confirm', 'prompt',
                  code
                );
                fn(canvas, ctx, $width, $height, $width, $height, undefined, undefined, undefined, undefined, undefined, undefined, undefined);
                CleosDraw.onRendered(canvas.toDataURL('image/png'));
              } catch (e) {
                CleosDraw.onError(String(e && e.message || e));
              }
            })();
            </script>
            </body>
            </html>
        """.trimIndent()
    }

    // ---- 内部 ----

    /** 渲染页的内容安全策略：仅允许内联脚本与本地 data:/blob: 图片，禁止一切网络访问。 */
    private const val RENDER_CSP =
        "default-src 'none'; script-src 'unsafe-inline' 'unsafe-eval'; style-src 'unsafe-inline'; " +
            "img-src data: blob:; font-src data:; connect-src 'none'; form-action 'none'"

    /** 围栏起始行：``` 后跟可选语言标识与换行。 */
    private val FENCE_HEAD = Regex("""^\s*```[a-zA-Z0-9_-]*\r?\n?""")

    /** 围栏结束：末尾的 ```。 */
    private val FENCE_TAIL = Regex("""\r?\n?```\s*$""")

    /** 根 `<svg ...>` 起始标签。 */
    private val SVG_OPEN = Regex("""<svg\b[^>]*>""", RegexOption.IGNORE_CASE)

    /** 闭合 `</svg>` 标签。 */
    private val SVG_CLOSE = Regex("""</svg\s*>""", RegexOption.IGNORE_CASE)

    /** XML 声明。 */
    private val XML_DECL = Regex("""^\s*<\?xml\b""", RegexOption.IGNORE_CASE)

    /** 需整体剔除的可执行/内嵌标签。 */
    private val BLOCK_TAGS = listOf("script", "foreignObject", "iframe", "object", "embed")

    /** 内联事件处理属性，如 onload="..."。 */
    private val INLINE_HANDLER =
        Regex("""\s+on[a-z]+\s*=\s*(?:"[^"]*"|'[^']*'|[^\s>]+)""", RegexOption.IGNORE_CASE)

    /** 指向外部协议的 href/xlink:href（`#` 片段不匹配）。 */
    private val EXTERNAL_HREF =
        Regex("""\b(?:xlink:)?href\s*=\s*(?:"\s*(?:https?:|file:|javascript:|ftp:)[^"]*"|'\s*(?:https?:|file:|javascript:|ftp:)[^']*')""", RegexOption.IGNORE_CASE)

    /** 指向外部协议、或不以 `#` 开头的无引号 CSS `url(...)`。 */
    private val EXTERNAL_CSS_URL =
        Regex("""url\(\s*(?:"\s*(?:https?:|file:|javascript:|ftp:)[^"]*"|'\s*(?:https?:|file:|javascript:|ftp:)[^']*'|[^)#\s][^)]*)\)""", RegexOption.IGNORE_CASE)

    /** Canvas 代码禁用的外部/越权接口标记（本地沙箱灰名单）。 */
    private val FORBIDDEN_JS = listOf(
        "fetch(", "XMLHttpRequest", "WebSocket", "importScripts",
        "window.open", "document.cookie", "localStorage", "sessionStorage", "indexedDB"
    )
}
