/*
 * Turns model-written SVG markup or canvas script into image bytes. render clamps the size and
 * builds a page from sanitized code off the main thread. It then renders that page in a throwaway
 * WebView on the main thread and checks the result. The page reports back through the CleosDraw
 * JavaScript interface: onRendered or onError completes a deferred that renderHtml awaits under a
 * timeout. verifyAndNormalizePng rejects tiny, undecodable or blank output and re-encodes
 * oversized PNGs as smaller JPEGs, raising ToolFailure for each rejected case.
 */
package com.ixlavio.cleos.ai

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.util.Base64
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 在不可见的 WebView 中渲染模型生成的代码，并导出为图片数据。
 */
class CodeImageRenderer(private val context: Context) {
    /**
     * Serializes renders so at most one WebView page is in flight at a time; page building and
     * image checks run outside the lock.
     */
    private val mutex = Mutex()

    /**
     * Returns PNG bytes, or JPEG bytes when the PNG exceeds CodeImageSanitizer.MAX_PNG_BYTES; the
     * clamped w and h size both the page and the WebView.
     */
    suspend fun render(format: CodeImageFormat, rawCode: String, width: Int?, height: Int?): ByteArray {
        val (w, h) = CodeImageSanitizer.clampSize(width, height)
        val html = withContext(Dispatchers.Default) {
            when (format) {
                CodeImageFormat.Svg -> CodeImageSanitizer.buildSvgHtml(CodeImageSanitizer.sanitizeSvg(rawCode, w, h), w, h)
                CodeImageFormat.Canvas -> CodeImageSanitizer.buildCanvasHtml(CodeImageSanitizer.sanitizeCanvasJs(rawCode), w, h)
            }
        }
        val png = mutex.withLock { renderHtml(html, w, h) }
        return withContext(Dispatchers.Default) { verifyAndNormalizePng(png) }
    }

    /**
     * WebView must be created and driven on the main thread, hence Dispatchers.Main; the result
     * arrives asynchronously through the deferred.
     */
    private suspend fun renderHtml(html: String, width: Int, height: Int): ByteArray = withContext(Dispatchers.Main) {
        val deferred = CompletableDeferred<Result<ByteArray>>()
        val web = WebView(context.applicationContext)
        try {
            web.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            // The view is never attached to a window, so this explicit layout is what gives it its
            // width and height.
            web.layout(0, 0, width, height)
            with(web.settings) {
                javaScriptEnabled = true
                loadsImagesAutomatically = true
                allowFileAccess = false
                // File, content and storage access are off and network loads are blocked, so the
                // page can use only what the HTML itself carries.
                allowContentAccess = false
                allowFileAccessFromFileURLs = false
                allowUniversalAccessFromFileURLs = false
                databaseEnabled = false
                domStorageEnabled = false
                blockNetworkLoads = true
                blockNetworkImage = false
                cacheMode = WebSettings.LOAD_NO_CACHE
            }
            web.setNetworkAvailable(false)
            web.webViewClient = object : WebViewClient() {
                // Only data: URLs and the base page itself may load; everything else is refused.
                override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                    val url = request?.url
                    val scheme = url?.scheme?.lowercase(Locale.ROOT)
                    if (scheme == "data" || url?.toString() == BASE_URL) return null
                    return WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", emptyMap(), ByteArrayInputStream(ByteArray(0)))
                }
            }
            // Only the first call of onRendered or onError settles the deferred, since later
            // complete calls are ignored; these methods run on a WebView background thread, which
            // CompletableDeferred tolerates.
            web.addJavascriptInterface(object {
                @JavascriptInterface
                fun onRendered(dataUrl: String) {
                    val comma = dataUrl.indexOf(',')
                    // Anything without the PNG data-URL prefix is refused; the Base64 payload
                    // starts right after the first comma.
                    if (!dataUrl.startsWith("data:image/png;base64,", ignoreCase = true) || comma < 0) {
                        deferred.complete(Result.failure(ToolFailure("画布导出的不是 PNG 图片，请检查代码。", "导出失败")))
                        return
                    }
                    runCatching { Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT) }
                        .onSuccess { deferred.complete(Result.success(it)) }
                        .onFailure { deferred.complete(Result.failure(ToolFailure("导出图片解码失败。", "导出失败"))) }
                }
                @JavascriptInterface
                fun onError(message: String) {
                    // Newlines become spaces and the text is capped at 180 characters; an empty
                    // message falls back to a default.
                    val txt = message.replace(Regex("[\\r\\n]+"), " ").trim().take(180).ifEmpty { "绘图脚本执行出错" }
                    deferred.complete(Result.failure(ToolFailure("画图代码报错：$txt", "绘图代码报错")))
                }
            }, "CleosDraw")
            web.loadDataWithBaseURL(BASE_URL, html, "text/html", "UTF-8", null)
            // Null from withTimeoutOrNull means neither callback fired within TIMEOUT_MS; a failed
            // Result rethrows its ToolFailure via getOrThrow.
            withTimeoutOrNull(TIMEOUT_MS) { deferred.await() }?.getOrThrow()
                ?: throw ToolFailure("代码画图渲染超时（可能是代码中存在死循环或卡顿操作）。", "渲染超时")
        } finally {
            // Each teardown step is wrapped so one failing call cannot skip destroy or replace the
            // exception already propagating.
            runCatching { web.stopLoading() }
            runCatching { web.removeJavascriptInterface("CleosDraw") }
            runCatching { web.destroy() }
        }
    }

    private fun verifyAndNormalizePng(pngBytes: ByteArray): ByteArray {
        // Data shorter than 64 bytes is rejected before any decoding is attempted.
        if (pngBytes.size < 64) throw ToolFailure("生成的图片数据过小或无效，请检查代码后重试。", "图片无效")
        val bitmap = BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.size)
            ?: throw ToolFailure("生成的图片无法解码，请检查代码。", "图片解码失败")
        try {
            if (!bitmap.hasVisiblePixels()) {
                throw ToolFailure("画布渲染出来是完全空白的，请检查绘图坐标、颜色透明度或代码逻辑后重试。", "画布为空白")
            }
            if (pngBytes.size <= CodeImageSanitizer.MAX_PNG_BYTES) return pngBytes
            // Too large: downscale to 3/4 and re-encode as JPEG. JPEG has no alpha, so the picture is
            // laid on white first; its transparent areas would otherwise turn black.
            val out = ByteArrayOutputStream()
            // Integer math, so 1200×800 becomes 900×600 and 5×5 becomes 3×3.
            val scaled = Bitmap.createScaledBitmap(bitmap, bitmap.width * 3 / 4, bitmap.height * 3 / 4, true)
            val flat = Bitmap.createBitmap(scaled.width, scaled.height, Bitmap.Config.ARGB_8888)
            try {
                Canvas(flat).apply { drawColor(Color.WHITE); drawBitmap(scaled, 0f, 0f, null) }
                flat.compress(Bitmap.CompressFormat.JPEG, 92, out)
            } finally {
                flat.recycle()
                // createScaledBitmap may return the source itself; that bitmap is recycled by the
                // outer finally instead.
                if (scaled !== bitmap) scaled.recycle()
            }
            val jpg = out.toByteArray()
            // The JPEG is held to the same byte limit as the PNG; if it still exceeds it, the
            // render fails.
            if (jpg.size > CodeImageSanitizer.MAX_PNG_BYTES) throw ToolFailure("渲染生成的图片体积超过 2MB 上限，请简化图形细节或调小尺寸后重试。", "图片过大")
            return jpg
        } finally {
            bitmap.recycle()
        }
    }

    // Samples a 16x16 grid of pixels and reports whether any of them is not fully transparent.
    private fun Bitmap.hasVisiblePixels(): Boolean {
        if (width <= 0 || height <= 0) return false
        val steps = 16
        for (yi in 0 until steps) {
            // Samples the centre of each of 16 bands, so for height 160, yi 0 gives y 5 and yi 15
            // gives y 155; coerceIn keeps very small bitmaps in range.
            val y = (((yi + 0.5f) * height) / steps).toInt().coerceIn(0, height - 1)
            for (xi in 0 until steps) {
                val x = (((xi + 0.5f) * width) / steps).toInt().coerceIn(0, width - 1)
                if (Color.alpha(getPixel(x, y)) > 0) return true
            }
        }
        return false
    }

    private companion object {
        const val BASE_URL = "https://render-host.example/"
        /**
         * Upper bound on how long renderHtml waits for the page's callback.
         */
        const val TIMEOUT_MS = 5000L
    }
}
