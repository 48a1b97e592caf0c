/*
 * Sends images to a vision model through ChatClient.stream and turns the streamed Delta text into
 * descriptions, answers to questions, drawing reviews or screenshot summaries. Every request path
 * builds one system message and one user message carrying a single data URL, collects the text
 * into a buffer, trims it and caps its length. Failures other than coroutine cancellation become
 * either a note in Result or a ToolFailure. Only describeImages stores results, through
 * ImageStore.cacheDescription. Separate sidecar helpers read and write "<name>.vision.txt" files
 * next to the images, guarded by isSafeImageName.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.ImageStore
import java.io.File
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 视觉桥接：调用视觉模型把图片转成文字描述，或按问题查看图片、质检代码绘图、识别截图。
 */
object VisionBridge {

    /** 视觉调用用的系统提示与用户问题。 */
    private const val SYSTEM_PROMPT =
        "你是客观精准的视觉识图助手。请用简洁自然的中文描述图片里的核心内容" +
            "（主体、人物动作神态、场景环境、关键文字、物品与氛围等），控制在 220 字以内。" +
            "只描述画面真实可见内容，不要编造背景，不要加客套开场白。"

    private const val USER_PROMPT = "请描述这张图片里的画面内容。"

    /** 按具体问题看图时用的系统提示，回答上限随之放宽。 */
    private const val INSPECT_SYSTEM_PROMPT =
        "你是精准细致的视觉分析模块。请紧扣调用方提出的具体问题仔细观察图片，" +
            "忠实、清晰、有条理地作答；如果问题涉及图片里的文字、数字、聊天截图或小票内容，" +
            "请尽可能逐字准确转录；如果画面模糊或图中确实没有该细节，请如实说明，绝不编造。" +
            "回答控制在 500 字以内，直接给出观察结论，不加客套开场白。"

    /** 描述的长度上限（缓存与回执共用）。 */
    private const val MAX_DESCRIPTION_CHARS = 600
    /**
     * Caps the answers of inspectImage and of describeDataUrl, including describeDataUrl's
     * screenshot description when no question is given.
     */
    private const val MAX_INSPECT_CHARS = 1500

    /** 描述缓存文件：dir 下的 <图片名>.vision.txt。 */
    fun sidecarFile(dir: File, imageName: String): File =
        File(dir, imageName + ".vision.txt")

    /**
     * 读取已缓存的描述（不发请求）。文件名不安全、缓存不存在、读取失败或内容为空时返回 null。
     */
    fun readCached(dir: File, imageName: String): String? {
        // The name is checked before any path is built, so a name such as "../x" returns null
        // without touching the disk.
        if (!isSafeImageName(imageName)) return null
        val sidecar = sidecarFile(dir, imageName)
        if (!sidecar.isFile) return null
        // The text is trimmed and capped again on read, so an oversized file still yields at most
        // 600 characters. A read exception yields null, and a whitespace-only file trims to empty,
        // which also becomes null.
        return runCatching { sidecar.readText(Charsets.UTF_8).trim().take(MAX_DESCRIPTION_CHARS) }
            .getOrNull()?.ifEmpty { null }
    }

    /** 批量读 sidecar 描述映射（key=文件名 value=描述）；只返回非空描述。 */
    fun readCachedMap(dir: File, imageNames: Collection<String>): Map<String, String> {
        // Names are deduplicated so each sidecar is read once. The LinkedHashMap keeps first-seen
        // order, and names without a usable cache are left out rather than mapped to null.
        if (imageNames.isEmpty()) return emptyMap()
        val out = LinkedHashMap<String, String>()
        for (n in imageNames.distinct()) readCached(dir, n)?.let { out[n] = it }
        return out
    }

    /**
     * 把图片描述落盘为旁路缓存。
     * 原子写入：先写临时文件再 rename，rename 失败时直接写目标文件。
     */
    fun writeCache(dir: File, imageName: String, description: String) {
        // An unsafe name, or a description that is blank after trimming, writes nothing and leaves
        // any existing sidecar as it was.
        if (!isSafeImageName(imageName)) return
        val text = description.trim().take(MAX_DESCRIPTION_CHARS)
        if (text.isEmpty()) return
        dir.mkdirs()
        val sidecar = sidecarFile(dir, imageName)
        // The temporary file sits in the same directory, so the rename stays inside one directory.
        val tmp = File(dir, imageName + ".vision.tmp")
        try {
            tmp.writeText(text, Charsets.UTF_8)
            // renameTo reports failure by returning false rather than by throwing, hence the
            // direct write as a fallback. Write exceptions propagate to the caller.
            if (!tmp.renameTo(sidecar)) sidecar.writeText(text, Charsets.UTF_8)
        } finally {
            // After a successful rename the temp file no longer exists, so this delete only
            // matters when the rename or a write failed.
            tmp.delete()
        }
    }

    /**
     * 描述结果：descriptions = 已有或新识别的图片描述；errorNote = 有图未能拿到描述时的说明。
     */
    data class Result(val descriptions: Map<String, String>, val errorNote: String? = null)

    /**
     * 为给定图片产出一句话描述。已缓存的直接复用；需要联网识图时，第一次真正发出视觉
     * 请求前调用一次 [onBeforeNetworkCall]（纯缓存命中时不触发）。识图请求报错时该图
     * 不附描述，只把第一条错误摘要放进 [Result.errorNote]。
     */
    suspend fun describeImages(
        client: ChatClient,
        images: ImageStore,
        endpoint: ApiEndpoint,
        targetFiles: List<String>,
        cachedOnlyFiles: List<String> = emptyList(),
        onBeforeNetworkCall: suspend () -> Unit = {},
    ): Result {
        val all = (targetFiles + cachedOnlyFiles).distinct()
        // The store lookup runs on the IO dispatcher and seeds the result for every name. Any
        // target it already returns is skipped below, so only misses reach the network.
        val result = withContext(Dispatchers.IO) { images.describeImages(all) }.toMutableMap()
        var firstError: String? = null
        var hadUncachedFailure = false
        // cachedOnlyFiles 只查已有缓存、缺了静默跳过，不触发识图；只对 targetFiles 里未缓存的图发请求。
        var notifiedNetwork = false
        for (name in targetFiles.distinct()) {
            if (result.containsKey(name)) continue
            // A target for which the store has no data URL is skipped silently. It adds no error
            // note.
            val dataUrl = images.dataUrl(name) ?: continue
            // The callback runs at most once, just before the first real request. It never runs if
            // every target is already described or has no data URL.
            if (!notifiedNetwork) {
                notifiedNetwork = true
                onBeforeNetworkCall()
            }
            val messages = listOf(
                ApiMessage("system", SYSTEM_PROMPT),
                ApiMessage("user", USER_PROMPT, images = listOf(dataUrl)),
            )
            val buffer = StringBuilder()
            var callFailed = false
            try {
                // Only Delta events contribute text; every other event type emitted by the stream
                // is ignored.
                client.stream(endpoint, messages, emptyList(), false).collect { chunk -> if (chunk is ChatEvent.Delta) buffer.append(chunk.text) }
            } catch (e: Exception) {
                // Cancellation is rethrown so that cancelling the coroutine is not reported as a
                // recognition failure.
                if (e is CancellationException) throw e
                callFailed = true
                hadUncachedFailure = true
                if (firstError == null) {
                    // Only the first failure's message is kept. Later failures still set the flag
                    // but leave the message unchanged.
                    firstError = (e.message ?: e.javaClass.simpleName).trim().ifEmpty { "请求失败" }
                }
            }
            // 请求中途失败时已收到的部分内容不会被缓存。
            val text = buffer.toString().trim().take(MAX_DESCRIPTION_CHARS)
            // Partial text from an interrupted stream is discarded; the image gets no description
            // and the failure flag stays set.
            if (!callFailed && text.isNotEmpty()) {
                withContext(Dispatchers.IO) { images.cacheDescription(name, text) }
                result[name] = text
            } else if (!callFailed) {
                hadUncachedFailure = true
                if (firstError == null) firstError = "视觉模型未返回内容"
            }
        }
        // firstError is set whenever the flag is, so in effect the note depends on the flag. Only
        // the first line of the error, capped at 80 characters, is shown: "timeout\nat ..."
        // becomes "timeout".
        val note = if (hadUncachedFailure && firstError != null)
            "视觉模型识图失败（${firstError.lineSequence().firstOrNull()?.trim()?.take(80).orEmpty().ifEmpty { "请求异常" }}），本次未附该图画面描述"
        else null
        return Result(result, note)
    }

    /**
     * 按具体问题查看一张本地图片，回答上限放宽到 [MAX_INSPECT_CHARS]。结果不缓存。
     * 图片不存在、请求失败或无结果时抛 [ToolFailure]（带模型可读摘要）。
     */
    suspend fun inspectImage(
        client: ChatClient,
        images: ImageStore,
        endpoint: ApiEndpoint,
        imageName: String,
        question: String,
    ): String {
        val dataUrl = images.dataUrl(imageName)
            ?: throw ToolFailure(
                "本地找不到这张图片的文件，无法查看。",
                "图片文件不存在",
            )
        val messages = listOf(
            ApiMessage("system", INSPECT_SYSTEM_PROMPT),
            ApiMessage("user", "请重点观察并回答以下问题：${question.trim()}", images = listOf(dataUrl)),
        )
        val buffer = StringBuilder()
        try {
            client.stream(endpoint, messages, emptyList(), false).collect { chunk -> if (chunk is ChatEvent.Delta) buffer.append(chunk.text) }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // The reason keeps only the first line of the exception message (or the class name),
            // capped at 120 characters, with a fallback when that ends up empty.
            val reason = (e.message ?: e.javaClass.simpleName).lineSequence().firstOrNull()?.trim()?.take(120)
                .orEmpty().ifEmpty { "请求异常" }
            throw ToolFailure(
                "视觉模型识图失败：$reason",
                "识图失败",
            )
        }
        // Unlike describeImages, the answer is capped at 1500 characters and never written to any
        // cache.
        val text = buffer.toString().trim().take(MAX_INSPECT_CHARS)
        if (text.isEmpty()) {
            throw ToolFailure(
                "视觉模型没有返回有效观察结果，请换个问题再试。",
                "识图无结果",
            )
        }
        return text
    }

    /**
     * 把代码绘图渲染出的 [pngBytes] 交给视觉模型做质检：检查遮挡/歪斜/文字重叠/裁切越界/
     * 留白过大等构图问题，返回中文评审意见（问题点 + 修改建议，或「构图完整清晰，可直接发送」）。
     * 上限 [MAX_REVIEW_CHARS]；调用失败或无结果时抛 [ToolFailure]（带模型可读摘要）。
     */
    suspend fun reviewCodeDrawing(
        client: ChatClient,
        endpoint: ApiEndpoint,
        pngBytes: ByteArray,
        title: String,
        format: String,
    ): String {
        // The bytes are always labelled image/png, whatever their actual format.
        val dataUrl = "data:image/png;base64," + Base64.getEncoder().encodeToString(pngBytes)
        // A blank title adds no hint, so the user text begins directly with the drawing format.
        val titleHint = title.trim().takeIf { it.isNotEmpty() }?.let { "作品主题：「$it」；" }.orEmpty()
        val messages = listOf(
            ApiMessage("system", REVIEW_SYSTEM_PROMPT),
            ApiMessage(
                "user",
                "${titleHint}绘图格式：$format。请检查这张渲染草稿图是否存在歪斜、遮挡、文字重叠、裁切越界或留白过大等问题。",
                images = listOf(dataUrl),
            ),
        )
        val buffer = StringBuilder()
        try {
            client.stream(endpoint, messages, emptyList(), false).collect { chunk -> if (chunk is ChatEvent.Delta) buffer.append(chunk.text) }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            val reason = (e.message ?: e.javaClass.simpleName).lineSequence().firstOrNull()?.trim()?.take(120)
                .orEmpty().ifEmpty { "请求异常" }
            throw ToolFailure(
                "视觉模型自检失败：$reason",
                "视觉自检失败",
            )
        }
        // The stored cap of 900 characters is looser than the 250-character limit the prompt asks
        // the model to keep.
        val text = buffer.toString().trim().take(MAX_REVIEW_CHARS)
        if (text.isEmpty()) {
            throw ToolFailure(
                "视觉模型没有返回自检建议，你可以直接设 review=false 发送给对方。",
                "自检无结果",
            )
        }
        return text
    }

    /** 评审意见上限。 */
    private const val MAX_REVIEW_CHARS = 900

    /** 质检专用系统提示：聚焦构图质量与可执行的修改建议。 */
    private const val REVIEW_SYSTEM_PROMPT =
        "你是严谨的代码绘图质检员。调用方刚用代码画出了一张草稿图，请你仔细查看成品并简明反馈：" +
            "1）画面实际呈现了什么内容；2）是否存在元素画歪/比例失调、文字重叠/被裁切超出画布、" +
            "背景和前景看不清/撞色、空白过多的瑕疵；3）若有瑕疵，给出 1–3 条可直接用于修改代码的具体调整建议；" +
            "如果整体清晰完整、没有明显硬伤，直接回复「构图完整清晰，可直接发送」再附一句简评。" +
            "控制在 250 字以内，不加客套。"

    /**
     * 把一张 `data:image/...;base64,` data-url 图交给视觉模型识图：有 [question] 时按问题作答，
     * 否则描述这张屏幕截图的内容。结果不入 sidecar 缓存。出错或无结果时抛 [ToolFailure]。
     */
    suspend fun describeDataUrl(
        client: ChatClient,
        endpoint: ApiEndpoint,
        dataUrl: String,
        question: String = "",
    ): String {
        // A blank or whitespace-only question switches to plain description mode with
        // SYSTEM_PROMPT. Otherwise the question is trimmed and cut to 200 characters.
        val sys = if (question.isNotBlank()) INSPECT_SYSTEM_PROMPT else SYSTEM_PROMPT
        val userText = if (question.isNotBlank())
            "请结合屏幕截图回答：${question.trim().take(200)}"
        else "请简明描述这张手机屏幕截图里用户正在看什么、在做什么。"
        val prompt = listOf(
            ApiMessage("system", sys),
            ApiMessage("user", userText, images = listOf(dataUrl)),
        )
        val buffer = StringBuilder()
        try {
            client.stream(endpoint, prompt, emptyList(), false).collect { chunk -> if (chunk is ChatEvent.Delta) buffer.append(chunk.text) }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Here the reason is cut to 100 characters, shorter than the 120 used by the other
            // single-image calls.
            val reason = (e.message ?: e.javaClass.simpleName).lineSequence().firstOrNull()?.trim()?.take(100)
                .orEmpty().ifEmpty { "请求异常" }
            throw ToolFailure("视觉模型识图失败：$reason", "截屏识图失败")
        }
        val text = buffer.toString().trim().take(MAX_INSPECT_CHARS)
        if (text.isEmpty()) throw ToolFailure("视觉模型未返回屏幕画面内容。", "识图无结果")
        return text
    }

    /** 只接受不含路径分隔符的纯文件名，防止缓存读写越出目录。 */
    private fun isSafeImageName(imageName: String): Boolean =
        !imageName.isBlank() &&
            !imageName.contains('/') &&
            !imageName.contains('\\') &&
            File(imageName).name == imageName
}
