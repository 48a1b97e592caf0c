/*
 * Decides which tool definitions the model sees on each turn. Core tools are always listed, while
 * the rest are sorted into domains by fixed name tables. Any domain that has not been opened is
 * hidden behind a single `open_tools` facade whose schema lists those domain keys. Domains get
 * opened in two ways: `detectPrewarmDomains` matches the user's text and context flags before the
 * model runs, and `parseRequestedDomains` reads the arguments of an `open_tools` call. The object
 * keeps no mutable state, so callers must carry the opened set from one call to the next.
 */
package com.ixlavio.cleos.ai

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * 工具按域折叠路由：核心工具常驻，其余工具按能力域分组，未打开的域折叠进 `open_tools` 门面，
 * 模型调用 `open_tools` 或关键词预判命中后才把对应域的工具放进 schema。
 */
object ToolRouter {

    /** 门面工具的固定名字。 */
    const val OPEN_TOOLS_NAME = "open_tools"

    /** 常驻核心工具，不归入任何域。 */
    val coreToolNames: Set<String> = setOf(
        ToolSpecs.sendMessage.name,
        ToolSpecs.sendVoice.name,
        ToolSpecs.patUser.name,
        ToolSpecs.reactMessage.name,
        ToolSpecs.memory.name,
        ToolSpecs.recallMemory.name,
        ToolSpecs.noteForLater.name,
        ToolSpecs.staySilent.name,
    )

    // 待办/闹钟/日历/天气/位置
    private val scheduleNames: Set<String> = setOf(
        ToolSpecs.todo.name, ToolSpecs.addTodo.name, ToolSpecs.listTodos.name, ToolSpecs.updateTodo.name,
        ToolSpecs.clock.name, ToolSpecs.setAlarm.name, ToolSpecs.setTimer.name,
        ToolSpecs.calendar.name, ToolSpecs.readCalendar.name, ToolSpecs.addEvent.name, ToolSpecs.updateEvent.name, ToolSpecs.deleteEvent.name,
        ToolSpecs.getWeather.name, ToolSpecs.getLocation.name,
        ToolSpecs.planNextVisit.name,
    )

    // 音乐与一起听
    private val musicNames: Set<String> = setOf(
        ToolSpecs.music.name, ToolSpecs.musicControl.name, ToolSpecs.readSongLyrics.name,
        ToolSpecs.likeSong.name, ToolSpecs.setListenTogetherStyle.name, ToolSpecs.inviteListenTogether.name,
    )

    // 生图/卡片/网页搜索/浏览历史/相册/看图
    private val webMediaNames: Set<String> = setOf(
        ToolSpecs.generateImage.name, ToolSpecs.createCard.name, ToolSpecs.drawCodeImage.name,
        ToolSpecs.searchWeb.name, ToolSpecs.readBrowserHistory.name,
        ToolSpecs.photo.name, ToolSpecs.searchPhotos.name, ToolSpecs.sharePhoto.name, ToolSpecs.saveToMyAlbum.name,
        ToolSpecs.inspectImage.name,
    )
    // 日记/动态/信件/通话/设定/自我状态/秘密
    private val diaryWorldNames: Set<String> = setOf(
        ToolSpecs.diary.name, ToolSpecs.readDiary.name, ToolSpecs.writeDiary.name, ToolSpecs.shareMySecret.name,
        ToolSpecs.feed.name, ToolSpecs.readFeed.name, ToolSpecs.publishFeed.name, ToolSpecs.likeFeed.name, ToolSpecs.commentFeed.name,
        ToolSpecs.readLetters.name, ToolSpecs.writeInstantLetter.name, ToolSpecs.requestCall.name,
        ToolSpecs.lore.name, ToolSpecs.setMyAvatar.name, ToolSpecs.stealSticker.name,
        ToolSpecs.updateSelfIdentity.name, ToolSpecs.updateMoodState.name,
        ToolSpecs.writePrivateThought.name, ToolSpecs.leaveWorldNote.name,
        ToolSpecs.userSecret.name, ToolSpecs.listSecrets.name, ToolSpecs.requestSecret.name,
    )

    // 用户手机的屏幕/设备/电量/使用情况
    private val phoneScreenNames: Set<String> = setOf(
        ToolSpecs.userScreen.name, ToolSpecs.userDevice.name, ToolSpecs.userPhoneStatus.name,
        ToolSpecs.phoneBattery.name, ToolSpecs.phoneUsage.name, ToolSpecs.phoneAppUsage.name,
        ToolSpecs.setPhoneAccess.name,
        ToolSpecs.unlockUserPhone.name,
        ToolSpecs.peekUserPhone.name, ToolSpecs.setMyPhoneCharging.name,
    )

    /** 用户消息关键词，命中时预开对应域。 */
    private val scheduleRegex = Regex("待办|日程|日历|闹钟|倒计时|提醒我|几点|天气|下雨|温度|定位|在哪里|明天|计划")
    private val musicRegex = Regex("听歌|放首歌|放首|播一首|播放|切歌|暂停|换首歌|一起听|歌词|歌单|音乐")
    /**
     * Because 倒计时 also appears in the schedule pattern, a message containing it opens both
     * SCHEDULE and WEB_MEDIA.
     */
    private val webMediaRegex =
        Regex("搜一下|查一下|网上|网页|新闻|百科|照片|配图|图库|画张|画幅|画一张|生成图|生图|画个|画画|涂鸦|做个卡片|互动卡|小工具|倒计时|番茄钟|计分|看板|看看图|看图|识图")
    private val diaryWorldRegex = Regex("朋友圈|动态|日记|秘密|写信|回信|长信|来信|打电话|语音通话|头像|设定|世界书|表情包")
    private val phoneScreenRegex = Regex("在干嘛|干什么|看我屏幕|看屏幕|截屏|屏幕|壁纸|震动|锁手机|解锁手机|电量|充电|用了多久|什么应用")
    /**
     * A match here is not enough by itself: `detectPrewarmDomains` only checks this pattern when
     * outside tools exist.
     */
    private val externalRegex = Regex("地图|导航|路线|文档|表格|mcp|外部工具")

    /** 域归属：核心工具为 null；已知域按表映射；其余工具归外部域。 */
    fun domainOf(toolName: String, outsideNames: Set<String> = emptySet()): ToolDomain? = when {
        // The branches are tested from top to bottom and the first match wins, so the core check
        // runs before any domain table.
        toolName in coreToolNames -> null
        toolName in scheduleNames -> ToolDomain.SCHEDULE
        toolName in musicNames -> ToolDomain.MUSIC
        toolName in webMediaNames -> ToolDomain.WEB_MEDIA
        toolName in diaryWorldNames -> ToolDomain.DIARY_WORLD
        toolName in phoneScreenNames -> ToolDomain.PHONE_SCREEN
        // Any name missing from every table above, whether or not it is in `outsideNames`,
        // resolves to EXTERNAL. This means unlisted local specs fold together with outside tools.
        toolName in outsideNames -> ToolDomain.EXTERNAL
        else -> ToolDomain.EXTERNAL // 未入表的工具一律归外部域
    }

    /**
     * 关键词预判：根据消息文本和当前上下文信号（一起听、图片、屏幕上下文、表情包），
     * 不经模型调用就预先打开相关的域。
     */
    fun detectPrewarmDomains(
        userText: String,
        listenTogetherActive: Boolean,
        hasImages: Boolean,
        hasOverlayScreenCtx: Boolean,
        hasUserSticker: Boolean,
        outside: List<McpTool>,
    ): Set<ToolDomain> {
        // Each domain is tested on its own, so one message can open several domains.
        val out = mutableSetOf<ToolDomain>()
        // Trimming turns whitespace-only text into empty text, so only the context flags can open
        // domains in that case.
        val t = userText.trim()
        if (t.isNotEmpty() && scheduleRegex.containsMatchIn(t)) out.add(ToolDomain.SCHEDULE)
        // An active listen-together session opens MUSIC whatever the text says. The flags on the
        // following lines work the same way for their domains.
        if (listenTogetherActive || (t.isNotEmpty() && musicRegex.containsMatchIn(t))) out.add(ToolDomain.MUSIC)
        if (hasImages || (t.isNotEmpty() && webMediaRegex.containsMatchIn(t))) out.add(ToolDomain.WEB_MEDIA)
        if (hasUserSticker || (t.isNotEmpty() && diaryWorldRegex.containsMatchIn(t))) out.add(ToolDomain.DIARY_WORLD)
        if (hasOverlayScreenCtx || (t.isNotEmpty() && phoneScreenRegex.containsMatchIn(t))) out.add(ToolDomain.PHONE_SCREEN)
        // 外部域：有外部工具且文本命中外部关键词，或提到了某个外部工具的服务器名
        if (outside.isNotEmpty() && t.isNotEmpty()) {
            val semanticExternal = externalRegex.containsMatchIn(t)
            // The match is a case-insensitive substring test, so a server named "Maps" matches
            // "open maps please". Blank server names are skipped because they would otherwise
            // match any text.
            val namedServer = outside.any { tool ->
                tool.serverName.isNotBlank() && t.contains(tool.serverName, ignoreCase = true)
            }
            if (semanticExternal || namedServer) {
                out.add(ToolDomain.EXTERNAL)
            }
        }
        // The result is empty when no pattern and no flag matched.
        return out
    }

    /**
     * 给模型的工具 schema：核心工具 + 底线工具 + 已开域的工具；还有未开的域时追加 `open_tools` 门面。
     */
    fun selectSpecs(
        fullSpecs: List<ToolSpec>,
        outside: List<McpTool>,
        openedDomains: Set<ToolDomain>,
        /** 额外常驻的底线工具：恒在 schema，也不计入折叠域。 */
        extraCoreToolNames: Set<String> = emptySet(),
    ): List<ToolSpec> {
        // These names let `domainOf` tag the outside tools' specs as EXTERNAL.
        val outsideNames = outside.map { it.spec.name }.toSet()
        // This is computed first, only to decide whether the facade must be appended.
        val deferred = deferredDomains(fullSpecs, outside, openedDomains, extraCoreToolNames)
        // `filter` keeps the order of `fullSpecs`. Core tools (domain null) are always kept, and
        // domain tools are kept only once their domain is opened.
        val active = fullSpecs.filter { spec ->
            if (spec.name in extraCoreToolNames) return@filter true // 底线工具恒在
            val domain = domainOf(spec.name, outsideNames)
            domain == null || domain in openedDomains
        }
        // Example: with the opened set {MUSIC} and specs for core, music and schedule tools, the
        // result is the core tools, then the music tools, then `open_tools` listing only SCHEDULE.
        // Once every domain is opened, no facade is added.
        return if (deferred.isNotEmpty()) active + openToolsSpec(deferred.toList()) else active
    }

    /** 折叠域 = 非底线工具所属、且尚未打开的域。为空时不需要门面。 */
    fun deferredDomains(
        fullSpecs: List<ToolSpec>,
        outside: List<McpTool>,
        openedDomains: Set<ToolDomain>,
        extraCoreToolNames: Set<String> = emptySet(),
    ): Set<ToolDomain> {
        val outsideNames = outside.map { it.spec.name }.toSet()
        // A domain that has no tool in `fullSpecs` never appears here, even if it is unopened.
        // `linkedSetOf` keeps first-seen order, and that order becomes the order of the
        // description lines and enum values in `openToolsSpec`.
        return fullSpecs.asSequence()
            .filter { it.name !in extraCoreToolNames } // 底线工具不进折叠域
            .mapNotNull { domainOf(it.name, outsideNames) }
            .filter { it !in openedDomains }
            .toCollection(linkedSetOf())
    }

    /** `open_tools` 门面工具。description 逐行列出每个可展开的域。 */
    fun openToolsSpec(availableDomains: List<ToolDomain>): ToolSpec {
        // Each domain becomes one line built from its key, label and hint.
        val domains = availableDomains.joinToString("\n") { "- ${it.key}（${it.label}）：${it.hint}" }
        val desc = "当你觉得需要下面某方面能力来做事时，可以顺手展开对应能力分组（单纯聊天不用调用）：\n" +
                domains
        val params = buildJsonObject {
            put("type", "object")
            // The schema has no "required" list, so the model may send `domains`, `domain`, both,
            // or neither.
            putJsonObject("properties") {
                putJsonObject("domains") {
                    put("type", "array")
                    putJsonObject("items") {
                        put("type", "string")
                        // The enum allows only the keys that are currently folded. The single
                        // `domain` field below repeats the same list.
                        putJsonArray("enum") { availableDomains.forEach { add(it.key) } }
                    }
                    put("description", "要展开的能力分组标识，如 [\"web_media\"]")
                }
                putJsonObject("domain") {
                    put("type", "string")
                    putJsonArray("enum") { availableDomains.forEach { add(it.key) } }
                    put("description", "只展开单个分组时也可直接填此字段")
                }
            }
        }
        return ToolSpec(
            OPEN_TOOLS_NAME,
            emptySet(),
            "查看可用能力",
            desc,
            params,
        )
    }

    /** 解析 open_tools 的入参 → 本轮要开的域集合（含单数 domain / 复数 domains 两种写法）。 */
    fun parseRequestedDomains(arguments: String, available: Set<ToolDomain>): Set<ToolDomain> {
        // Arguments that cannot be parsed yield an empty set, which opens nothing.
        val obj = ToolArgs.parse(arguments) ?: return emptySet()
        // The set removes duplicates when `domain` and `domains` name the same key, and it keeps
        // the order in which keys were requested.
        val out = LinkedHashSet<ToolDomain>()
        // 单数 domain
        val single = ToolArgs.text(obj, "domain")
        if (!single.isNullOrBlank()) {
            // Keys that `find` does not resolve, or that are not in `available`, are dropped
            // without error.
            ToolDomain.find(single)?.takeIf { it in available }?.let(out::add)
        }
        // 复数 domains：数组，或用逗号/顿号/分号/空格分隔的字符串
        val arr = obj["domains"] as? JsonArray
        // When `domains` is a JSON array, the string form is not checked at all.
        when {
            // Array elements that are not primitives, such as nested objects, are skipped.
            arr != null -> arr.forEach { el ->
                (el as? JsonPrimitive)?.content?.let { v ->
                    ToolDomain.find(v)?.takeIf { it in available }?.let(out::add)
                }
            }
            else -> {
                val list = ToolArgs.text(obj, "domains")
                if (list != null) {
                    // A string like "a、b;c" splits into three candidates. Each one goes through
                    // the same lookup and availability filter as array items.
                    list.split(',', '、', ';', ' ').mapNotNull { ToolDomain.find(it) }
                        .filter { it in available }.let(out::addAll)
                }
            }
        }
        // The caller gets only valid, available domains, and the set may be empty.
        return out
    }
}
