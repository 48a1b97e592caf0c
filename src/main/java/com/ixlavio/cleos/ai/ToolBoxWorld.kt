package com.ixlavio.cleos.ai

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.DiaryBlock
import com.ixlavio.cleos.data.DiaryBlocks
import com.ixlavio.cleos.data.FeedComments
import com.ixlavio.cleos.data.FeedInteraction
import com.ixlavio.cleos.data.FeedInteractions
import com.ixlavio.cleos.data.FeedPostRules
import com.ixlavio.cleos.data.MessageImage
import com.ixlavio.cleos.data.MessageImages
import com.ixlavio.cleos.data.MessageReaction
import com.ixlavio.cleos.data.MessageReactions
import com.ixlavio.cleos.data.PatRecord
import com.ixlavio.cleos.data.Pats
import com.ixlavio.cleos.data.StickerText
import com.ixlavio.cleos.data.db.DiaryEntryEntity
import com.ixlavio.cleos.data.db.FeedPostEntity
import com.ixlavio.cleos.data.db.MessageEntity
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

// The companion's own world: diary (diary, read_diary, write_diary, share_my_secret), the user's
// secrets (user_secret, list_secrets, request_secret), the feed (feed, read_feed, publish_feed,
// like_feed, comment_feed), read_letters, lore, set_my_avatar, steal_sticker, pat_user,
// react_message and the companion's self state (update_self_identity, update_mood_state,
// write_private_thought, leave_world_note). write_instant_letter runs in ChatRepository.

private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull ?: ToolArgs.text(this, key)?.trim()?.toIntOrNull()
private fun JsonObject.flag(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
private fun JsonObject.with(action: String) = JsonObject(this + ("action" to JsonPrimitive(action)))
private fun day(epochDay: Long) = LocalDate.ofEpochDay(epochDay).toString()
private fun dayOf(at: Long) = Instant.ofEpochMilli(at).atZone(ZoneIdResolver()).toLocalDate().toString()

/** Diary: read (the user's entries with Diary on, the companion's own with AiDiary on), write, share_secret. */
internal suspend fun ToolBox.diaryTool(name: String, a: JsonObject, settings: AppSettings, taId: Long): ToolOutcome {
    val action = when (name) {
        ToolSpecs.readDiary.name -> "read"
        ToolSpecs.writeDiary.name -> "write"
        ToolSpecs.shareMySecret.name -> "share_secret"
        else -> ToolArgs.text(a, "action")
    }
    val mine = ToolGroup.AiDiary in settings.tools
    if (action != "read" && !mine) throw ToolFailure("写日记和分享私密日记没有开启，没有执行。", "工具已关闭")
    return when (action) {
        "read" -> {
            val date = ToolArgs.text(a, "date")?.trim()?.ifEmpty { null }
                ?.let { runCatching { LocalDate.parse(it).toEpochDay() }.getOrNull() ?: throw ToolFailure("date 写成 YYYY-MM-DD。", "日期无效") }
            val query = ToolArgs.text(a, "query")?.trim().orEmpty()
            val found = db.diary().all().filter { e ->
                (if (e.author == "ai") mine && e.companionId == taId else ToolGroup.Diary in settings.tools && !e.secret) &&
                    (date == null || e.day == date) &&
                    (query.isEmpty() || query in e.title || query in DiaryBlocks.plainText(DiaryBlocks.decode(e.blocks)))
            }.sortedWith(compareByDescending<DiaryEntryEntity> { it.day }.thenByDescending { it.createdAt })
                .take((a.int("limit") ?: 3).coerceIn(1, 10))
            ToolOutcome(found.joinToString("\n\n") { e ->
                "#${e.id} ${day(e.day)} " + (if (e.author == "ai") "你写的" + (if (e.secret) "（私密）" else "") else "对方写的") +
                    "《${e.title.ifBlank { "无题" }}》\n" + DiaryBlocks.plainText(DiaryBlocks.decode(e.blocks)).take(1200)
            }.ifEmpty { "没有找到日记。" }, "翻了翻日记")
        }
        "write" -> {
            val text = ToolArgs.text(a, "text")?.trim().orEmpty()
            if (text.isEmpty()) throw ToolFailure("text 必填：日记正文。", "缺少正文")
            val secret = a.flag("secret") == true
            val now = nowMillis()
            val id = db.diary().save(DiaryEntryEntity(day = LocalDate.now(ZoneIdResolver()).toEpochDay(),
                title = ToolArgs.text(a, "title")?.trim().orEmpty().take(100), blocks = DiaryBlocks.encode(listOf(DiaryBlock(text))),
                createdAt = now, updatedAt = now, author = "ai", secret = secret, companionId = taId))
            ToolOutcome("已写下日记 #$id" + if (secret) "（私密，对方看不到）。" else "。", if (secret) "写了私密日记" else "写了日记")
        }
        "share_secret" -> {
            val id = ToolArgs.id(a["id"]) ?: throw ToolFailure("id 必填：你的私密日记编号。", "缺少编号")
            val entry = db.diary().get(id)?.takeIf { it.author == "ai" && it.companionId == taId && it.secret }
                ?: throw ToolFailure("没有这篇你的私密日记。", "日记不存在")
            if (ToolArgs.text(a, "mode") == "partial") {
                val excerpt = ToolArgs.text(a, "excerpt")?.trim().orEmpty()
                if (excerpt.isEmpty() || excerpt.length > 2000) throw ToolFailure("partial 要给 excerpt：一段连续原文，最多 2000 字。", "缺少摘录")
                if (excerpt !in DiaryBlocks.plainText(DiaryBlocks.decode(entry.blocks))) throw ToolFailure("excerpt 要是这篇日记里的原文。", "摘录不符")
                db.diary().save(entry.copy(sharedExcerpt = excerpt, updatedAt = nowMillis()))
                ToolOutcome("已把这段话分享给对方。", "分享了一段私密日记", sharedDiaryId = id, sharedExcerpt = excerpt)
            } else {
                db.diary().save(entry.copy(secretShared = true, updatedAt = nowMillis()))
                ToolOutcome("已把这篇私密日记分享给对方。", "分享了私密日记", sharedDiaryId = id)
            }
        }
        else -> throw ToolFailure("action 用 read、write 或 share_secret。", "操作无效")
    }
}

/** The user's secrets: list (numbers and days only, with the requests asked in this chat), request. */
internal suspend fun ToolBox.secretTool(name: String, a: JsonObject, chatId: Long): ToolOutcome {
    val action = when (name) {
        ToolSpecs.listSecrets.name -> "list"
        ToolSpecs.requestSecret.name -> "request"
        else -> ToolArgs.text(a, "action")
    }
    val secrets = db.diary().all().filter { it.author != "ai" && it.secret }.sortedByDescending { it.day }
    return when (action) {
        "list" -> {
            val asked = if (chatId > 0) db.messages().newest(chatId, 500).filter { it.role == "request" }
                .mapNotNull { SecretRequests.decode(it.content) }.distinctBy { it.diaryId }.associateBy { it.diaryId } else emptyMap()
            ToolOutcome(secrets.joinToString("\n") { e ->
                "#${e.id} ${day(e.day)}" + when (asked[e.id]?.status) {
                    SecretRequest.PENDING -> " · 你问过，对方还没回答"
                    SecretRequest.GRANTED -> " · 对方同意给你看了"
                    SecretRequest.DECLINED -> " · 对方没有同意"
                    else -> ""
                }
            }.ifEmpty { "对方没有小秘密。" }, "数了数小秘密")
        }
        "request" -> {
            if (chatId <= 0) throw ToolFailure("只在私聊里请求看小秘密。", "没有请求")
            val id = ToolArgs.id(a["id"]) ?: throw ToolFailure("id 必填：小秘密的编号，来自 list。", "缺少编号")
            val entry = secrets.firstOrNull { it.id == id } ?: throw ToolFailure("没有这个小秘密。", "小秘密不存在")
            val reason = ToolArgs.text(a, "reason")?.trim().orEmpty().take(200)
            ToolOutcome("已向对方请求看小秘密 #$id，等对方在聊天里决定。", "请求看小秘密",
                request = SecretRequest(entry.id, entry.day, entry.title, reason))
        }
        else -> throw ToolFailure("action 用 list 或 request。", "操作无效")
    }
}

/** The feed as the companion: read, publish (with a generated picture when asked), like, comment. */
internal suspend fun ToolBox.feedTool(name: String, a: JsonObject, settings: AppSettings, taId: Long): ToolOutcome {
    val action = when (name) {
        ToolSpecs.readFeed.name -> "read"
        ToolSpecs.publishFeed.name -> "publish"
        ToolSpecs.likeFeed.name -> "like"
        ToolSpecs.commentFeed.name -> "comment"
        else -> ToolArgs.text(a, "action")
    }
    if (action != "read" && ToolGroup.FeedActions !in settings.tools) throw ToolFailure("发朋友圈、点赞和评论没有开启，没有执行。", "工具已关闭")
    val names = db.companions().all().associate { it.id to it.name.ifBlank { "TA" } }
    fun nameOf(id: Long) = if (id == 0L) settings.userName.ifBlank { "对方" } else if (id == taId) "你" else names[id] ?: "TA"
    suspend fun post(): FeedPostEntity {
        val id = ToolArgs.id(a["post_id"]) ?: throw ToolFailure("post_id 必填：帖子编号，来自 read_feed。", "缺少编号")
        return db.feed().get(id) ?: throw ToolFailure("没有这条帖子，可能已删除。", "帖子不存在")
    }
    return when (action) {
        "read" -> {
            val query = ToolArgs.text(a, "query")?.trim().orEmpty()
            val posts = if (a["post_id"] != null) listOf(post()) else db.feed().all().filter { p ->
                when (ToolArgs.text(a, "author")) { "self" -> p.authorId == taId; "all" -> true; else -> p.authorId == 0L } &&
                    when (ToolArgs.text(a, "kind")) { "moments" -> p.kind == "moments"; "topic" -> p.kind == "topic"; else -> true } &&
                    (query.isEmpty() || query in p.content || query in p.sourceTitle.orEmpty())
            }.sortedByDescending { it.createdAt }.drop((a.int("offset") ?: 0).coerceAtLeast(0)).take((a.int("limit") ?: 3).coerceIn(1, 5))
            ToolOutcome(posts.joinToString("\n\n") { p ->
                val likes = listOfNotNull(0L.takeIf { p.liked }) + FeedInteractions.decode(p.interactions).filter { it.liked }.map { it.taId }
                "#${p.id} ${nameOf(p.authorId)} · ${dayOf(p.createdAt)}" + (if (p.kind == "topic") " · 话题" else "") + "\n" + p.content.take(1200) +
                    (p.sourceTitle?.let { "\n来源：$it" } ?: "") +
                    (if (MessageImages.decode(p.images).isNotEmpty()) "\n（附${MessageImages.decode(p.images).size}张图）" else "") +
                    (if (likes.isNotEmpty()) "\n赞：" + likes.joinToString("、") { nameOf(it) } else "") +
                    FeedComments.decode(p.comments).joinToString("") { "\n评论 ${it.id}：${nameOf(it.authorId)}：${it.content}" }
            }.ifEmpty { "没有找到帖子。" }, "看了看朋友圈")
        }
        "publish" -> {
            val content = ToolArgs.text(a, "content")?.trim().orEmpty()
            if (content.isEmpty() || content.length > 1200) throw ToolFailure("content 必填：1–1200 字的正文。", "正文无效")
            val prompt = ToolArgs.text(a, "image_prompt")?.trim().orEmpty()
            val pictures = if (prompt.isEmpty()) emptyList() else {
                val store = images ?: throw ToolFailure("这台设备上配不了图，可以不带 image_prompt 再发。", "配图不可用")
                val made = (imageGenerator ?: throw ToolFailure("这台设备上配不了图，可以不带 image_prompt 再发。", "配图不可用"))
                    .generate(prompt, ToolArgs.text(a, "image_aspect") ?: "square")
                val stored = store.import(made.bytes, made.mime, 1536, "feed-")
                listOf(MessageImage(stored.file, stored.width, stored.height))
            }
            val id = db.feed().insert(FeedPostEntity(authorId = taId, content = FeedPostRules.content(content, pictures),
                createdAt = nowMillis(), images = MessageImages.encode(pictures)))
            ToolOutcome("已发表朋友圈 #$id" + if (pictures.isNotEmpty()) "（配了一张图）。" else "。", "发了朋友圈")
        }
        "like" -> {
            val p = post()
            val liked = a.flag("liked") ?: true
            val others = FeedInteractions.decode(p.interactions).filterNot { it.taId == taId }
            val mine = FeedInteractions.decode(p.interactions).firstOrNull { it.taId == taId } ?: FeedInteraction(taId)
            db.feed().update(p.copy(interactions = Json.encodeToString(ListSerializer(FeedInteraction.serializer()), others + mine.copy(liked = liked))))
            if (liked) ToolOutcome("已给 #${p.id} 点赞。", "赞了朋友圈") else ToolOutcome("已取消对 #${p.id} 的赞。", "取消了赞")
        }
        "comment" -> {
            val p = post()
            val content = ToolArgs.text(a, "content")?.trim().orEmpty()
            if (content.isEmpty() || content.length > 200) throw ToolFailure("content 必填：1–200 字的评论。", "评论无效")
            val repo = feed ?: throw ToolFailure("这台设备上评论不了朋友圈。", "暂时不可用")
            try {
                repo.comment(p.id, content, taId, ToolArgs.text(a, "reply_to")?.trim()?.ifEmpty { null })
            } catch (e: IllegalStateException) {
                throw ToolFailure(e.message.orEmpty() + "，没有评论。", "没有评论")
            }
            ToolOutcome("已在 #${p.id} 下评论。", "评论了朋友圈")
        }
        else -> throw ToolFailure("action 用 read、publish、like 或 comment。", "操作无效")
    }
}

/** read_letters: the letters between the companion and the user, newest first. */
internal suspend fun ToolBox.readLetters(a: JsonObject, taId: Long): ToolOutcome {
    val letters = db.letters().allFor(taId).filter { !it.draft }.sortedByDeliverDesc().take((a.int("limit") ?: 3).coerceIn(1, 10))
    return ToolOutcome(letters.joinToString("\n\n") { l ->
        "#${l.id} ${dayOf(l.deliverAt ?: l.createdAt)} " + (if (l.author == "ai") "你写给对方" else "对方写给你") +
            (if (l.title.isNotBlank()) "《${l.title}》" else "") + "\n" + l.content.take(1500)
    }.ifEmpty { "你们之间还没有信。" }, "翻了翻信")
}

/** lore: search the companion's enabled entries for a word, or open one by its number. */
internal suspend fun ToolBox.lore(a: JsonObject, taId: Long): ToolOutcome {
    val entries = db.lore().allFor(taId).filter { it.enabled }
    return when (ToolArgs.text(a, "action")) {
        "search" -> {
            val query = ToolArgs.text(a, "query")?.trim().orEmpty()
            if (query.isEmpty()) throw ToolFailure("search 要给 query：要查的那个词。", "缺少关键词")
            val hits = entries.filter { query in it.title || query in it.keys || query in it.content }.take(5)
            ToolOutcome(hits.joinToString("\n\n") { "#${it.id}《${it.title}》${it.content.take(300)}" }
                .ifEmpty { "设定里没有和「$query」有关的条目。" }, "查了设定")
        }
        "open" -> {
            val id = ToolArgs.id(a["id"]) ?: throw ToolFailure("open 要给 id：条目编号。", "缺少编号")
            val entry = entries.firstOrNull { it.id == id } ?: throw ToolFailure("没有这条设定。", "设定不存在")
            ToolOutcome("#${entry.id}《${entry.title}》\n${entry.content}", "看了设定《${entry.title}》")
        }
        else -> throw ToolFailure("action 用 search 或 open。", "操作无效")
    }
}

/** set_my_avatar: the centre square of a picture the user sent in this chat, or an emoji. */
internal suspend fun ToolBox.setMyAvatar(a: JsonObject, chatId: Long, taId: Long): ToolOutcome {
    val book = companions ?: throw ToolFailure("这台设备上换不了头像。", "暂时不可用")
    val emoji = ToolArgs.text(a, "emoji")?.trim().orEmpty()
    val ref = ToolArgs.text(a, "image")?.trim().orEmpty()
    if (emoji.isEmpty() == ref.isEmpty()) throw ToolFailure("image 和 emoji 给一个。", "参数无效")
    if (emoji.isNotEmpty()) {
        book.setAvatar(taId, null, emoji.take(8))
        return ToolOutcome("头像换成了 ${emoji.take(8)}。", "换了头像")
    }
    val store = images ?: throw ToolFailure("这台设备上换不了头像。", "暂时不可用")
    val picture = if (ref == "latest") {
        db.messages().newest(chatId, 100).firstOrNull { it.role == "user" && MessageImages.decode(it.images).isNotEmpty() }
            ?.let { MessageImages.decode(it.images).last() }
    } else Regex("#?(\\d+)-(\\d+)").matchEntire(ref)?.let { m ->
        db.messages().get(m.groupValues[1].toLong())?.takeIf { it.conversationId == chatId && it.role == "user" }
            ?.let { MessageImages.decode(it.images).getOrNull(m.groupValues[2].toInt() - 1) }
    }
    picture ?: throw ToolFailure("没有找到这张对方发来的图。", "没有这张图")
    val file = withContext(Dispatchers.IO) {
        val bitmap = BitmapFactory.decodeFile(store.file(picture.file).path) ?: throw ToolFailure("这张图打不开。", "图打不开")
        val side = minOf(bitmap.width, bitmap.height)
        Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side)
    }.let { store.save(it, "avatar-") }
    book.setAvatar(taId, file, null)
    return ToolOutcome("头像换成了对方发来的那张图。", "换了头像")
}

/** steal_sticker: a sticker the user sent in this chat joins the companion's own stickers. */
internal suspend fun ToolBox.stealSticker(a: JsonObject, chatId: Long, taId: Long): ToolOutcome {
    if (settingsStore == null) return favoriteStickersUnavailable(taId, "steal")
    val name = ToolArgs.text(a, "name")?.trim().orEmpty()
    if (name.isEmpty()) throw ToolFailure("name 必填：表情包原名。", "缺少名字")
    val said = db.messages().newest(chatId, 200).filter { it.role == "user" }.map { it.content }
    val sticker = db.stickers().all().firstOrNull { s ->
        (s.name == name || s.description == name) &&
            said.any { it == "[表情：${s.description.ifBlank { s.name }}]" || StickerText.token(s.name) in it }
    } ?: throw ToolFailure("对方没有在这段聊天里发过「$name」这个表情包。", "没有这个表情包")
    updateTa(taId) { it.addOwnedSticker(sticker.id) }
    return ToolOutcome("已收藏表情包「${sticker.name}」，之后可用 ${StickerText.token(sticker.name)} 发送。", "收藏了表情包")
}

/** pat_user: the pat line "TA 拍了拍我…" in the chat, once a reply. */
internal suspend fun ToolBox.patUser(a: JsonObject, chatId: Long): ToolOutcome {
    if (chatId <= 0) throw ToolFailure("只在私聊里拍一拍。", "没有拍")
    if (db.messages().newest(chatId, 30).takeWhile { it.role != "user" }.any { it.role == "pat" && Pats.decode(it.content)?.who == Pats.FROM_AI }) {
        throw ToolFailure("这次回复已经拍过一次了，没有再拍。", "已经拍过")
    }
    val record = PatRecord(Pats.FROM_AI, suffix = Pats.cleanSuffix(ToolArgs.text(a, "suffix").orEmpty()))
    db.messages().insert(MessageEntity(conversationId = chatId, role = "pat", content = Pats.encode(record), createdAt = nowMillis()))
    return ToolOutcome("已拍了拍对方${record.suffix}。", "拍了拍对方")
}

/** react_message: the companion's emoji under one of the user's messages in this chat. */
internal suspend fun ToolBox.reactMessage(a: JsonObject, chatId: Long): ToolOutcome {
    val id = ToolArgs.id(a["message_id"]) ?: throw ToolFailure("message_id 必填：对方消息编号。", "缺少编号")
    val emoji = ToolArgs.text(a, "emoji")?.trim().orEmpty()
    if (emoji.isEmpty()) throw ToolFailure("emoji 必填：一个表情。", "缺少表情")
    val message = db.messages().get(id)?.takeIf { it.conversationId == chatId && it.role == "user" }
        ?: throw ToolFailure("这段聊天里没有对方的这条消息。", "消息不存在")
    val remove = a.flag("remove") == true
    if ((MessageReaction(emoji, "assistant") in MessageReactions.decode(message.reactions)) == remove) {
        db.messages().setReactions(id, MessageReactions.toggle(message.reactions, emoji, "assistant"))
    }
    return if (remove) ToolOutcome("已取消 $emoji。", "取消了表情") else ToolOutcome("已贴上 $emoji。", "贴了 $emoji")
}

/** The companion's own state on its phone: self identity, mood, private thoughts, notes to the world's maker. */
internal suspend fun ToolBox.selfState(name: String, a: JsonObject, chatId: Long, taId: Long): ToolOutcome {
    fun need(key: String) = ToolArgs.text(a, key)?.trim()?.ifEmpty { null } ?: throw ToolFailure("$key 必填。", "缺少内容")
    return when (name) {
        ToolSpecs.updateSelfIdentity.name -> {
            if (settingsStore == null) return selfKnowledgeWriteUnavailable(chatId, "", false)
            val content = need("content")
            updateTa(taId) { it.updateSelfIdentity(content, ToolArgs.text(a, "mode") == "append") }
            ToolOutcome("自我认知已更新。", "更新了自我认知")
        }
        ToolSpecs.updateMoodState.name -> {
            if (settingsStore == null) return environmentUpdateUnavailable(chatId, "")
            val state = ToolArgs.text(a, "state") ?: throw ToolFailure("state 必填。", "缺少内容")
            updateTa(taId) { it.updateMoodState(state, nowMillis()) }
            ToolOutcome(if (state.isBlank()) "心境已清空。" else "心境记下了。", "记下了心境")
        }
        ToolSpecs.writePrivateThought.name -> {
            val thought = need("thought")
            updateTa(taId) { it.addPrivateThought(thought, nowMillis()) }
            ToolOutcome("念头记进了内省本。", "记下了私密念头")
        }
        else -> {
            if (settingsStore == null) return worldPostcardUnavailable(chatId, "")
            val note = need("note")
            updateTa(taId) { it.addWorldNote(note, nowMillis()) }
            ToolOutcome("便签留好了。", "留下了世界便签")
        }
    }
}
