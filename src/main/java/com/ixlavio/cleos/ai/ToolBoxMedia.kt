package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.InteractiveCard
import com.ixlavio.cleos.data.InteractiveCards
import com.ixlavio.cleos.data.MessageImages
import com.ixlavio.cleos.data.TaBrowserHistory
import com.ixlavio.cleos.data.TaPhoneProfiles
import com.ixlavio.cleos.data.WorldTopicSearch
import com.ixlavio.cleos.data.WorldWebSearch
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

// The web and media tools: search_web, read_browser_history, save_to_my_album, generate_image,
// create_card, draw_code_image, inspect_image and invite_listen_together.

/** search_web: the topic search; what it finds stays in the companion's phone browser. */
internal suspend fun ToolBox.searchWeb(a: JsonObject, taId: Long): ToolOutcome {
    val raw = ToolArgs.text(a, "query").orEmpty()
    val search = topics ?: return webSearchUnavailable(taId, raw)
    val query = try { WorldTopicSearch.query(raw) } catch (e: IllegalArgumentException) {
        throw ToolFailure("query 需要 1–160 字的关键词。", "检索词无效")
    }
    val found = try { search.search(query) } catch (e: Exception) {
        if (e is CancellationException) throw e
        throw ToolFailure("网页搜索暂时没有结果（${e.message ?: e.javaClass.simpleName}）。", "搜索失败")
    }
    keepPages?.invoke(taId, found.map { WorldWebSearch.WebEntry(it.title, it.url, WorldTopicSearch.SOURCE, it.text) }, nowMillis(), query)
    if (found.isEmpty()) return ToolOutcome("没有搜到和「$query」相关的网页。", "上网查了「$query」")
    return ToolOutcome(found.joinToString("\n\n") { "${it.title}（${it.url}）\n${it.text}" }, "上网查了「$query」")
}

/** read_browser_history: the searches and pages on the companion's phone browser. */
internal suspend fun ToolBox.readBrowserHistory(a: JsonObject, taId: Long): ToolOutcome {
    val world = db.world()
    val text = TaBrowserHistory.format(taId, world.articles(taId), world.notes(taId), world.pictureLooks(taId),
        ToolArgs.text(a, "query")?.trim()?.take(80).orEmpty(), (a["limit"] as? JsonPrimitive)?.intOrNull ?: 10)
    return ToolOutcome(text, "翻了浏览器记录")
}

/** save_to_my_album: a chat picture (or a photo search_photos found) into the companion's phone album. */
internal suspend fun ToolBox.saveToMyAlbum(a: JsonObject, chatId: Long, taId: Long): ToolOutcome {
    val book = album ?: return saveImageUnavailable(taId, 0L, "", "")
    val ta = db.companions().get(taId) ?: throw ToolFailure("只能存进你自己的手机相册。", "没有相册")
    val ref = ToolArgs.text(a, "image").orEmpty()
    val found = photoBook?.lookupCandidate(chatId, taId, ref.trim())
    val file = found?.let { photoBook?.downloadCandidate(it) }?.let { images?.import(it.bytes, it.mime, 1536, "web-")?.file }
        ?: picture(ref, chatId)
    val id = try {
        book.addStored(taId, ta.createdAt, book.revision(), file, ToolArgs.text(a, "caption")?.trim()?.take(200).orEmpty())
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        throw ToolFailure(e.message ?: "没有存进相册。", "没存进相册")
    } finally {
        if (found != null) images?.delete(listOf(file))
    }
    return ToolOutcome("已存进你手机的「相册」（照片 #$id）。", "存进了相册")
}

/** generate_image: a picture from the description, sent in the chat. */
internal suspend fun ToolBox.generateImage(a: JsonObject): ToolOutcome {
    val prompt = ToolArgs.text(a, "prompt").orEmpty()
    val aspect = ToolArgs.text(a, "aspect") ?: "square"
    val generator = imageGenerator ?: return imageGenerationUnavailable(0L, "", prompt, aspect)
    val picture = generator.generate(prompt, aspect, ToolArgs.text(a, "title").orEmpty())
    return ToolOutcome("图片已生成。", picture.title.ifEmpty { null }?.let { "画了《$it》" } ?: "画了一张图", generatedImage = picture)
}

/** create_card: an offline HTML card in the chat, which the user can pin to the companion's home. */
internal fun createCard(a: JsonObject): ToolOutcome {
    val title = ToolArgs.text(a, "title")?.trim()?.take(32).orEmpty()
    if (title.isEmpty()) throw ToolFailure("title 必填：卡片标题。", "缺少标题")
    val html = InteractiveCards.sanitizeHtml(ToolArgs.text(a, "html").orEmpty())
    val height = ((a["height"] as? JsonPrimitive)?.intOrNull ?: 240).coerceIn(InteractiveCards.MIN_HEIGHT_DP, InteractiveCards.MAX_HEIGHT_DP)
    val state = ToolArgs.text(a, "state")?.trim()?.take(InteractiveCards.MAX_STATE_CHARS)?.ifEmpty { null } ?: "{}"
    val card = InteractiveCard(UUID.randomUUID().toString(), title, html, state, height)
    return ToolOutcome("卡片《$title》已放进聊天。", "做了卡片《$title》", interactiveCard = card)
}

/** draw_code_image: SVG or canvas code drawn off screen; a review goes to the vision model instead of the chat. */
internal suspend fun ToolBox.drawCodeImage(a: JsonObject, settings: AppSettings, taId: Long): ToolOutcome {
    val code = ToolArgs.text(a, "code").orEmpty()
    val title = ToolArgs.text(a, "title")?.trim()?.take(32).orEmpty()
    val width = (a["width"] as? JsonPrimitive)?.intOrNull
    val height = (a["height"] as? JsonPrimitive)?.intOrNull
    val renderer = codeImages ?: return localCodeRenderUnavailable(0L, taId, "", code, title, width, height, false)
    val format = CodeImageSanitizer.parseFormat(ToolArgs.text(a, "format").orEmpty())
        ?: throw ToolFailure("format 用 svg 或 canvas。", "格式无效")
    val png = renderer.render(format, code, width, height)
    if ((a["review"] as? JsonPrimitive)?.booleanOrNull == true) {
        val endpoint = vision(settings, taId) ?: throw ToolFailure("还没有接入视觉模型，不能自检；设 review=false 直接发出。", "没有视觉模型")
        return ToolOutcome(VisionBridge.reviewCodeDrawing(client!!, endpoint, png, title, format.id), "自检了草稿")
    }
    val source = if (title.isNotEmpty()) "代码绘制《$title》" else "代码绘图"
    return ToolOutcome("画好了。", if (title.isNotEmpty()) "画了《$title》" else "画了一张画", codeDrawing = RenderedDrawing(png, source, title))
}

/** inspect_image: a chat picture looked at by the companion's vision model, for the question asked. */
internal suspend fun ToolBox.inspectImage(a: JsonObject, settings: AppSettings, chatId: Long, taId: Long): ToolOutcome {
    val ref = ToolArgs.text(a, "image").orEmpty()
    val endpoint = vision(settings, taId) ?: return visionModelUnavailable(chatId, taId, "", ref)
    val question = ToolArgs.text(a, "question")?.trim()?.take(300).orEmpty()
    if (question.isEmpty()) throw ToolFailure("question 必填：想看清的问题。", "缺少问题")
    return ToolOutcome(VisionBridge.inspectImage(client!!, images!!, endpoint, picture(ref, chatId), question), "细看了图片")
}

/** invite_listen_together: the invite bubble with 接受 / 拒绝, while the user lets the companion invite. */
internal fun inviteListenTogether(a: JsonObject, settings: AppSettings, taId: Long): ToolOutcome {
    if (!TaPhoneProfiles.forTa(settings.taPhones, taId).allowTaInviteListenTogether) {
        throw ToolFailure("对方没有允许你发起一起听，没有发出邀请。", "未允许邀请")
    }
    val invite = ListenTogetherInvite(ToolArgs.text(a, "song")?.trim().orEmpty(), ToolArgs.text(a, "artist")?.trim().orEmpty(),
        ToolArgs.text(a, "reason")?.trim()?.take(60).orEmpty())
    return ToolOutcome("一起听邀请已发出，等对方接受或拒绝。", "邀请一起听", listenInvite = invite)
}

/** Whether the companion has a vision endpoint (set on its phone profile) to look at pictures with. */
internal fun ToolBox.seesImages(settings: AppSettings?, taId: Long): Boolean {
    val phone = TaPhoneProfiles.forTa(settings?.taPhones.orEmpty(), taId)
    return client != null && images != null && phone.visionApiBaseUrl.isNotBlank() && phone.visionApiModel.isNotBlank()
}

/** The companion's vision endpoint, or null while it has none. */
private suspend fun ToolBox.vision(settings: AppSettings, taId: Long): ApiEndpoint? {
    if (!seesImages(settings, taId)) return null
    val phone = TaPhoneProfiles.forTa(settings.taPhones, taId)
    return ApiEndpoint(phone.visionApiBaseUrl, secrets?.key(phone.visionApiBaseUrl).orEmpty(), phone.visionApiModel)
}

/** The file of the chat picture [ref] names: the newest one, or `#<message>-<n>`. */
private suspend fun ToolBox.picture(ref: String, chatId: Long): String {
    val picked = when (val r = PictureRef.parse(ref) ?: throw ToolFailure("image 用 latest 或 #消息编号-序号。", "图片编号无效")) {
        PictureRef.Latest -> db.messages().newest(chatId, 200).firstNotNullOfOrNull { MessageImages.decode(it.images).lastOrNull() }
        is PictureRef.Id -> db.messages().get(r.messageId)?.takeIf { it.conversationId == chatId }
            ?.let { MessageImages.decode(it.images).getOrNull(r.index - 1) }
    }
    return picked?.file ?: throw ToolFailure("聊天里没有找到这张图片。", "没有图片")
}
