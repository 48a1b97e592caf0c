package com.ixlavio.cleos.ai

import android.content.Context
import com.ixlavio.cleos.companion.CompanionControlHub
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.Companions
import com.ixlavio.cleos.data.FeedRepository
import com.ixlavio.cleos.data.ImageStore
import com.ixlavio.cleos.data.SecretStore
import com.ixlavio.cleos.data.SettingsRepository
import com.ixlavio.cleos.data.TaPhoneProfiles
import com.ixlavio.cleos.data.WorldAlbum
import com.ixlavio.cleos.data.WorldTopicSearch
import com.ixlavio.cleos.data.WorldWebSearch
import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.TodoEntity
import java.time.LocalDate
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Runs the companion's tool calls. The offered list comes from [ToolSpecs.offered] folded by
 * [ToolRouter]; [run] dispatches a call by name.
 */
class ToolBox(
    internal val db: AppDatabase,
    // companion and music
    internal val music: MusicSource? = null,
    internal val lyrics: Lyrics? = null,
    internal val settingsStore: SettingsRepository? = null,
    // chat
    private val weather: WeatherSource? = null,
    private val recall: RecallEngine? = null,
    private val later: LaterBook? = null,
    // the user's phone and the photo libraries
    internal val phoneStatus: PhoneStatusSource? = null,
    photos: PhotoSource? = null,
    internal val incomingCalls: (() -> IncomingCalls)? = null,
    internal val companionHub: (() -> CompanionControlHub)? = null,
    // the companion's own world
    internal val feed: FeedRepository? = null,
    internal val images: ImageStore? = null,
    internal val imageGenerator: ImageGenerator? = null,
    internal val companions: Companions? = null,
    // time and place: the phone's clock app (started from this context), calendar and location; the next visit's plan
    internal val clockApp: Context? = null,
    internal val phoneCalendar: PhoneCalendar? = null,
    internal val location: LocationSource? = null,
    internal val visitPlans: VisitPlans? = null,
    // web and media
    internal val topics: WorldTopicSearch? = null,
    internal val keepPages: (suspend (Long, List<WorldWebSearch.WebEntry>, Long, String) -> Unit)? = null,
    internal val album: WorldAlbum? = null,
    internal val codeImages: CodeImageRenderer? = null,
    internal val client: ChatClient? = null,
    internal val secrets: SecretStore? = null,
) {
    private val history = MemoryHistory(db.messages(), db.conversations())
    internal val photoBook = photos?.let { PhotoBook(it) }

    /**
     * The tools of the enabled [groups] for this turn; with the turn's [settings] (a chat turn) staying
     * quiet is offered too. The phone's status comes as one tool per consent, and only with a reader.
     * [calling]: the companion may ring the user. [ta]: the companion of the turn, whose instant-letter mode
     * offers write_instant_letter, whose free-topic level (随心所欲) offers its self-state tools and whose phone
     * profile holds its own switches.
     */
    fun specs(groups: Set<ToolGroup>, settings: AppSettings? = null, calling: Boolean = false, ta: CompanionEntity? = null): List<ToolSpec> = ToolSpecs.offered(
        groups, incomingCalls = calling && incomingCalls != null,
        instantLetters = ta != null && InstantLetterRules.offered(ta.instantLetterMode), phoneAccess = settingsStore != null, phoneBattery = settingsStore != null,
        webSearch = topics != null, stealStickers = settingsStore != null && ToolGroup.Stickers in groups,
        canInviteListenTogether = settings != null && ta != null && TaPhoneProfiles.forTa(settings.taPhones, ta.id).allowTaInviteListenTogether,
        canLikeSong = ta != null && TaPhoneProfiles.forTa(settings?.taPhones.orEmpty(), ta.id).listenTogetherActive,
        canInspectImages = ta != null && seesImages(settings, ta.id),
        agencyTools = settingsStore != null && ta != null && ta.freeTopicEnabled && FreeTopicRules.level(ta.freeTopicLevel).unlimited,
        staySilent = settings != null,
        companionControl = settings?.companionControl ?: com.ixlavio.cleos.data.CompanionControlConfig(),
        recallMemory = recall != null, imageGen = imageGenerator != null, interactiveCards = settings != null,
    ).filter { it.name != ToolSpecs.userPhoneStatus.name } + listOf(ToolSpecs.phoneBattery, ToolSpecs.phoneUsage,
        ToolSpecs.phoneAppUsage).filter { phoneStatus != null && it.groups.any { g -> g in groups } }

    /**
     * Runs [call] for the chat [chatId] with companion [userId]; a failure the model should read
     * comes as [ToolFailure].
     */
    suspend fun run(call: ToolCall, settings: AppSettings, chatId: Long, userId: Long): ToolOutcome {
        val args = ToolArgs.parse(call.arguments)
            ?: throw ToolFailure("参数不是 JSON 对象，没有执行。", "参数无效")
        if (ToolSpecs.byName[call.name]?.groups?.let { g -> g.isNotEmpty() && g.none { it in settings.tools } } == true) {
            throw ToolFailure("这项工具已在设置里关闭，没有执行。", "工具已关闭")
        }
        return when (call.name) {
            ToolSpecs.todo.name -> todo(args, userId)
            ToolSpecs.listTodos.name -> todo(args + ("action" to JsonPrimitive("list")), userId)
            ToolSpecs.addTodo.name -> todo(args + ("action" to JsonPrimitive("add")), userId)
            ToolSpecs.updateTodo.name -> todo(args + ("action" to JsonPrimitive("update")), userId)
            ToolSpecs.staySilent.name -> ToolOutcome("已选择保持安静，本轮不再发消息。", "保持安静")
            ToolSpecs.getWeather.name -> weather(args, settings)
            ToolSpecs.requestCall.name -> {
                val reason = ToolArgs.text(JsonObject(args), "reason").orEmpty()
                val said = try {
                    incomingCalls?.invoke()?.place(userId, chatId, reason) ?: incomingCallUnavailable(userId, 0, reason)
                } catch (e: IllegalArgumentException) {
                    throw ToolFailure(e.message.orEmpty(), "没有打出来电")
                }
                ToolOutcome(said, "打来电话")
            }
            ToolSpecs.recallMemory.name -> {
                val engine = recall ?: throw ToolFailure("这台设备上暂时回想不了旧事。", "暂时不可用")
                val limit = (args["limit"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 5
                ToolOutcome(engine.recall(userId, ToolArgs.text(args, "query").orEmpty(), limit), "回想了一下")
            }
            ToolSpecs.noteForLater.name -> {
                val book = later ?: throw ToolFailure("这台设备上暂时记不了这一笔。", "暂时不可用")
                val what = ToolArgs.text(args, "what")?.trim().orEmpty()
                if (what.isEmpty()) throw ToolFailure("what 必填：想说或想问的事。", "缺少内容")
                val minutes = (args["minutes"] as? JsonPrimitive)?.content?.toIntOrNull()?.coerceIn(1, 10080)
                    ?: throw ToolFailure("minutes 必填：1 到 10080。", "缺少时间")
                val said = book.note(userId, chatId, what, ToolArgs.text(args, "why").orEmpty(), minutes)
                ToolOutcome(said ?: "记下了，大约 $minutes 分钟后再想起来。", "记了一笔")
            }
            ToolSpecs.memory.name -> when (ToolArgs.text(JsonObject(args), "action")) {
                "search_history", "open_message" -> history.read(JsonObject(args), userId, chatId)
                else -> throw ToolFailure("这项记忆操作在这台设备上暂时不能用，没有执行。", "暂时不可用")
            }
            // companion and music
            ToolSpecs.music.name, ToolSpecs.musicControl.name, ToolSpecs.readSongLyrics.name, ToolSpecs.likeSong.name,
            ToolSpecs.setListenTogetherStyle.name -> musicTool(call.name, args, userId)
            ToolSpecs.userScreen.name -> userScreen(args, settings)
            ToolSpecs.userDevice.name -> userDevice(args, settings)
            // the user's phone and photos
            ToolSpecs.userPhoneStatus.name, ToolSpecs.phoneBattery.name, ToolSpecs.phoneUsage.name,
            ToolSpecs.phoneAppUsage.name -> phoneStatusTool(call.name, args, chatId, userId)
            ToolSpecs.photo.name, ToolSpecs.searchPhotos.name, ToolSpecs.sharePhoto.name -> photoTool(call.name, args, chatId, userId)
            // the companion's own world
            ToolSpecs.diary.name, ToolSpecs.readDiary.name, ToolSpecs.writeDiary.name,
            ToolSpecs.shareMySecret.name -> diaryTool(call.name, args, settings, userId)
            ToolSpecs.userSecret.name, ToolSpecs.listSecrets.name, ToolSpecs.requestSecret.name -> secretTool(call.name, args, chatId)
            ToolSpecs.feed.name, ToolSpecs.readFeed.name, ToolSpecs.publishFeed.name, ToolSpecs.likeFeed.name,
            ToolSpecs.commentFeed.name -> feedTool(call.name, args, settings, userId)
            ToolSpecs.readLetters.name -> readLetters(args, userId)
            ToolSpecs.writeInstantLetter.name -> throw ToolFailure("即时信只在私聊的回复里寄出，没有寄出。", "没有寄出")
            ToolSpecs.lore.name -> lore(args, userId)
            ToolSpecs.setMyAvatar.name -> setMyAvatar(args, chatId, userId)
            ToolSpecs.stealSticker.name -> stealSticker(args, chatId, userId)
            ToolSpecs.patUser.name -> patUser(args, chatId)
            ToolSpecs.reactMessage.name -> reactMessage(args, chatId)
            ToolSpecs.updateSelfIdentity.name, ToolSpecs.updateMoodState.name, ToolSpecs.writePrivateThought.name,
            ToolSpecs.leaveWorldNote.name -> selfState(call.name, args, chatId, userId)
            // time, place and the phones
            ToolSpecs.clock.name, ToolSpecs.setAlarm.name, ToolSpecs.setTimer.name -> clockTool(call.name, args)
            ToolSpecs.calendar.name, ToolSpecs.readCalendar.name, ToolSpecs.addEvent.name, ToolSpecs.updateEvent.name,
            ToolSpecs.deleteEvent.name -> calendarTool(call.name, args)
            ToolSpecs.getLocation.name -> locationTool()
            ToolSpecs.planNextVisit.name -> planNextVisit(args, userId)
            ToolSpecs.setPhoneAccess.name, ToolSpecs.unlockUserPhone.name, ToolSpecs.peekUserPhone.name -> phoneAccessTool(call.name, args, userId)
            ToolSpecs.setMyPhoneCharging.name -> chargingTool(args, userId)
            // web and media
            ToolSpecs.searchWeb.name -> searchWeb(args, userId)
            ToolSpecs.readBrowserHistory.name -> readBrowserHistory(args, userId)
            ToolSpecs.saveToMyAlbum.name -> saveToMyAlbum(args, chatId, userId)
            ToolSpecs.generateImage.name -> generateImage(args)
            ToolSpecs.createCard.name -> createCard(args)
            ToolSpecs.drawCodeImage.name -> drawCodeImage(args, settings, userId)
            ToolSpecs.inspectImage.name -> inspectImage(args, settings, chatId, userId)
            ToolSpecs.inviteListenTogether.name -> inviteListenTogether(args, settings, userId)
            else -> throw ToolFailure("这项工具在这台设备上暂时不能用，没有执行。", "暂时不可用")
        }
    }

    /** get_weather: the asked city, else the one in the settings. */
    private suspend fun weather(args: Map<String, kotlinx.serialization.json.JsonElement>, settings: AppSettings): ToolOutcome {
        val source = weather ?: throw ToolFailure("这台设备上查不了天气。", "天气不可用")
        val city = ToolArgs.text(JsonObject(args), "city")?.trim()?.ifEmpty { null } ?: settings.weatherCity.trim()
        if (city.isEmpty()) throw ToolFailure("不知道查哪座城市：请问对方在哪，或让对方在设置里填城市。", "缺少城市")
        val days = ((args["days"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 3).coerceIn(1, 7)
        val report = try {
            source.report(city, days)
        } catch (e: IllegalArgumentException) {
            throw ToolFailure("没有找到「$city」这座城市。", "城市无效")
        } catch (e: java.io.IOException) {
            throw ToolFailure("天气服务暂时连不上。", "天气服务连不上")
        }
        return ToolOutcome(report.text(), "查了${city}的天气")
    }

    /**
     * A to-do book: list, add, update. scope mine (the default) is companion [taId]'s own, on its phone; user is the
     * user's 我的手机, open to it as peek_user_phone is.
     */
    private suspend fun todo(args: Map<String, kotlinx.serialization.json.JsonElement>, taId: Long): ToolOutcome {
        val a = JsonObject(args)
        val s = settingsStore?.current()
        val owner = if (ToolArgs.text(a, "scope")?.trim() == "user" || taId <= 0) -1L else taId
        if (owner < 0 && s != null && taId > 0) requireUserPhoneOpen(s, taId)
        fun inScope(rows: List<TodoEntity>) = if (s == null) rows else TaPhoneProfiles.filterTodos(rows, s.taPhones, owner)
        return when (ToolArgs.text(a, "action")) {
            "list" -> {
                val all = inScope(db.todos().all())
                val open = all.filter { !it.done }.sortedWith(todoOpenOrder)
                val done = if ((a["include_done"] as? JsonPrimitive)?.booleanOrNull == true) all.filter { it.done }.sortedByDoneDesc().take(10) else emptyList()
                val lines = (open + done).joinToString("\n") { t ->
                    "#${t.id} ${if (t.done) "[已完成] " else ""}${t.title}" +
                        (t.dueDay?.let { " · 到期 ${LocalDate.ofEpochDay(it)}" } ?: "") +
                        (if (t.note.isNotBlank()) " · ${t.note}" else "")
                }
                ToolOutcome(lines.ifEmpty { "待办本是空的。" }, "看了看待办")
            }
            "add" -> {
                val title = ToolArgs.text(a, "title")?.trim().orEmpty()
                if (title.isEmpty()) throw ToolFailure("add 需要 title。", "缺少标题")
                val due = ToolArgs.text(a, "due")?.let { runCatching { LocalDate.parse(it).toEpochDay() }.getOrNull() }
                val id = db.todos().insert(TodoEntity(title = title.take(200), note = ToolArgs.text(a, "note").orEmpty(),
                    dueDay = due, createdAt = nowMillis()))
                if (s != null && owner > 0) updateTa(owner) { it.addOwnedTodo(id) }
                ToolOutcome("已添加待办 #$id：$title", "添加了待办")
            }
            "update" -> {
                val id = ToolArgs.id(a["id"]) ?: throw ToolFailure("update 需要 id。", "缺少编号")
                val row = db.todos().get(id)?.let { inScope(listOf(it)).singleOrNull() } ?: throw ToolFailure("没有这条待办，可能已删除。", "待办不存在")
                if ((a["delete"] as? JsonPrimitive)?.booleanOrNull == true) {
                    db.todos().delete(row)
                    return ToolOutcome("已删除待办 #$id。", "删除了待办")
                }
                val done = (a["done"] as? JsonPrimitive)?.booleanOrNull
                db.todos().upsert(row.copy(
                    title = ToolArgs.text(a, "title")?.trim()?.ifEmpty { null } ?: row.title,
                    note = ToolArgs.text(a, "note")?.let { if (it == "none") "" else it } ?: row.note,
                    dueDay = ToolArgs.text(a, "due").let { d -> if (d == null) row.dueDay else if (d == "none") null else runCatching { LocalDate.parse(d).toEpochDay() }.getOrNull() ?: row.dueDay },
                    done = done ?: row.done,
                    doneAt = if (done == true && !row.done) nowMillis() else if (done == false) null else row.doneAt,
                ))
                ToolOutcome("已更新待办 #$id。", "更新了待办")
            }
            else -> throw ToolFailure("action 用 list、add 或 update。", "操作无效")
        }
    }
}
