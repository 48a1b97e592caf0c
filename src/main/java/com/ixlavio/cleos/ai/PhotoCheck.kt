package com.ixlavio.cleos.ai

import java.util.concurrent.CancellationException

/** The reported run behind one photo connection check.
 *  Searches for one library photo, downloads it and decodes it, without sending chat or
 *  calling a model. Failure mapping for the search and download lives in [step]; the decode
 *  is left to the caller. */
object PhotoCheck {
    /**
     * Run the check, reporting each stage through [progress], and return the user-visible result.
     *
     * [decode] answers the photo's pixel dimensions; a photo that will not decode is reported
     * as a [ToolFailure].
     */
    suspend fun run(
        source: PhotoSource,
        progress: (String) -> Unit = {},
        decode: suspend (DownloadedPhoto) -> Pair<Int, Int>,
    ): String {
        progress("正在全网搜图…")
        val results = step("全网搜图") { source.search("cat") }
        // An empty search is reported as a working connection, not a failure, and nothing is
        // downloaded.
        if (results.isEmpty()) {
            return "网络连接成功，但这次没有找到合适的猫咪图片。"
        }
        progress("正在下载图片…")
        // Only the first result is downloaded, but the final message still counts every result
        // found.
        val photo = step("下载图片") { source.download(results.first()) }
        progress("正在解码图片…")
        // Cancellation is caught first because it is itself an Exception and would otherwise be
        // reported as an undecodable photo.
        val dims = try {
            decode(photo)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ToolFailure(
                "图片下载成功，但无法在手机上解码。没有发送图片。",
                "图片无法解码",
            ).also { it.initCause(e) }
        }
        return "全网搜图测试通过：找到 ${results.size} 张图片，下载与解码成功（" +
            "${dims.first} × ${dims.second}）。没有发送聊天或调用模型。"
    }

    /** One pipeline step under check: a [ToolFailure] keeps its own result, any other throw is
     *  mapped through [PhotoFailures]; either way the note is labelled with the step it hit, and
     *  cancellation is rethrown untouched. */
    private suspend fun <T> step(label: String, action: suspend () -> T): T =
        try {
            action()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Only the note gets the label, so note "x" in step "下载图片" becomes "下载图片：x"; the
            // result text passes through unchanged.
            val failure = e as? ToolFailure ?: PhotoFailures.of(e)
            throw ToolFailure(failure.result, "$label：${failure.note}").also {
                it.initCause(e)
            }
        }
}
