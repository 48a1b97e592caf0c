package com.ixlavio.cleos.ai

import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Intent
import android.provider.AlarmClock
import android.provider.CalendarContract
import com.ixlavio.cleos.data.DiaryBlocks
import com.ixlavio.cleos.data.TaPhoneBattery
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.TaPhoneProfiles
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

// Time, place and the phones: the clock (clock, set_alarm, set_timer), the calendar (calendar,
// read_calendar, add_event, update_event, delete_event), get_location, plan_next_visit, the access
// between the companion's phone and the user's (set_phone_access, unlock_user_phone, peek_user_phone)
// and set_my_phone_charging.

/** An alarm or a timer, handed to the phone's clock app as the user's own would be. */
internal fun ToolBox.clockTool(name: String, a: JsonObject): ToolOutcome {
    val action = when (name) {
        ToolSpecs.setAlarm.name -> "alarm"
        ToolSpecs.setTimer.name -> "timer"
        else -> ToolArgs.text(a, "action")
    }
    val (intent, said, note) = when (action) {
        "alarm" -> {
            val time = runCatching { AlarmText.time(ToolArgs.text(a, "time").orEmpty()) }
                .getOrElse { throw ToolFailure("time 要写成 24 小时制 HH:MM，比如 07:30。", "时间无效") }
            val days = AlarmText.days(ToolArgs.text(a, "repeat"))
            val intent = Intent(AlarmClock.ACTION_SET_ALARM)
                .putExtra(AlarmClock.EXTRA_HOUR, time.take(2).toInt())
                .putExtra(AlarmClock.EXTRA_MINUTES, time.takeLast(2).toInt())
            if (days.isNotEmpty()) intent.putExtra(AlarmClock.EXTRA_DAYS, ArrayList(days))
            val repeat = if (days.isEmpty()) "只响一次" else "每周" + days.joinToString("") { "日一二三四五六"[it - 1].toString() }
            Triple(intent, "已在对方手机的时钟里定了 $time 的闹钟（$repeat）。", "定了闹钟：$time")
        }
        "timer" -> {
            val minutes = (a["minutes"] as? JsonPrimitive)?.content?.toDoubleOrNull()?.takeIf { it.isFinite() }
            val seconds = minutes?.let { (it * 60.0).roundToInt() }?.takeIf { it in 1..86_400 }
                ?: throw ToolFailure("minutes 要大于 0，最多 1440。", "时长无效")
            val span = listOfNotNull((seconds / 60).takeIf { it > 0 }?.let { "$it 分钟" }, (seconds % 60).takeIf { it > 0 }?.let { "$it 秒" })
                .joinToString(" ")
            Triple(Intent(AlarmClock.ACTION_SET_TIMER).putExtra(AlarmClock.EXTRA_LENGTH, seconds),
                "已在对方手机的时钟里开了 $span 的倒计时。", "开了计时器：$span")
        }
        else -> throw ToolFailure("action 用 alarm 或 timer。", "操作无效")
    }
    ToolArgs.text(a, "label")?.trim()?.take(40)?.ifEmpty { null }?.let { intent.putExtra(AlarmClock.EXTRA_MESSAGE, it) }
    val app = clockApp ?: throw ToolFailure("这台设备上用不了时钟。", "暂时不可用")
    try {
        app.startActivity(intent.putExtra(AlarmClock.EXTRA_SKIP_UI, true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        throw ToolFailure("对方手机上没有能接收闹钟和计时器的时钟应用，没有定上。", "没有时钟应用")
    }
    return ToolOutcome(said, note)
}

/** The phone calendar: read everything on it; add, change and delete only in the companion's own calendar. */
internal suspend fun ToolBox.calendarTool(name: String, a: JsonObject): ToolOutcome {
    val phone = phoneCalendar ?: throw ToolFailure("这台设备上用不了日历。", "暂时不可用")
    val zone = ZoneIdResolver()
    val own = PhoneCalendar.OWN_CALENDAR
    val action = when (name) {
        ToolSpecs.readCalendar.name -> "read"
        ToolSpecs.addEvent.name -> "add"
        ToolSpecs.updateEvent.name -> "update"
        ToolSpecs.deleteEvent.name -> "delete"
        else -> ToolArgs.text(a, "action")
    }
    fun text(key: String) = ToolArgs.text(a, key)?.trim()?.ifEmpty { null }
    return try {
        when (action) {
            "read" -> {
                val from = text("from")?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: LocalDate.now(zone)
                val days = ((a["days"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 7).coerceIn(1, 31)
                val query = text("query")
                val events = phone.agenda(from.atStartOfDay(zone).toInstant().toEpochMilli(),
                    from.plusDays(days.toLong()).atStartOfDay(zone).toInstant().toEpochMilli())
                    .filter { e -> query == null || listOf(e.title, e.location, e.notes).any { query in it } }
                val lines = events.joinToString("\n") { e ->
                    "#${e.id} ${e.span(zone)} ${e.title}" + (if (e.location.isNotBlank()) " · ${e.location}" else "") +
                        (if (e.notes.isNotBlank()) " · ${e.notes.take(80)}" else "") + (if (e.calendar == own) "（你加的）" else "")
                }
                ToolOutcome(lines.ifEmpty { "$from 起 $days 天里日历上没有${query?.let { "含「$it」的" }.orEmpty()}安排。" }, "看了日历")
            }
            "add" -> {
                val title = text("title")?.take(200) ?: throw ToolFailure("add 需要 title。", "缺少事由")
                val (begin, allDay) = eventTime(text("start"), zone) ?: throw ToolFailure("add 需要 start。", "缺少时间")
                val end = eventTime(text("end"), zone)?.first?.takeIf { it > begin } ?: (begin + if (allDay) 86_400_000L else 3_600_000L)
                val remind = text("remind")?.toIntOrNull()?.coerceIn(0, 40_320)
                val id = phone.add(title, begin, end, allDay, text("location").orEmpty(), text("notes").orEmpty(), zone.id, remind)
                val event = CalEvent(id, title, begin, end, allDay, "")
                ToolOutcome("已在「$own」日历加了日程 #$id：${event.span(zone)} $title" + (remind?.let { "，提前 $it 分钟提醒" }.orEmpty()) + "。",
                    "加了日程：$title")
            }
            "update" -> {
                val id = ToolArgs.id(a["id"]) ?: throw ToolFailure("update 需要 id。", "缺少编号")
                val values = ContentValues()
                text("title")?.let { values.put(CalendarContract.Events.TITLE, it.take(200)) }
                eventTime(text("start"), zone)?.let { (begin, allDay) ->
                    values.put(CalendarContract.Events.DTSTART, begin)
                    values.put(CalendarContract.Events.ALL_DAY, if (allDay) 1 else 0)
                    values.put(CalendarContract.Events.EVENT_TIMEZONE, if (allDay) "UTC" else zone.id)
                    // A new start without an end keeps the default length add gives.
                    if (text("end") == null) values.put(CalendarContract.Events.DTEND, begin + if (allDay) 86_400_000L else 3_600_000L)
                }
                eventTime(text("end"), zone)?.let { values.put(CalendarContract.Events.DTEND, it.first) }
                text("location")?.let { values.put(CalendarContract.Events.EVENT_LOCATION, if (it == "none") "" else it) }
                text("notes")?.let { values.put(CalendarContract.Events.DESCRIPTION, if (it == "none") "" else it) }
                val remind = text("remind")?.let { if (it == "none") -1 else it.toIntOrNull()?.coerceIn(0, 40_320) }
                if (!phone.update(id, values, remind)) throw ToolFailure("#$id 不是你在「$own」日历里加的日程，改不了。", "改不了")
                ToolOutcome("已改好日程 #$id。", "改了日程")
            }
            "delete" -> {
                val id = ToolArgs.id(a["id"]) ?: throw ToolFailure("delete 需要 id。", "缺少编号")
                if (!phone.delete(id)) throw ToolFailure("#$id 不是你在「$own」日历里加的日程，删不了。", "删不了")
                ToolOutcome("已删掉日程 #$id。", "删了日程")
            }
            else -> throw ToolFailure("action 用 read、add、update 或 delete。", "操作无效")
        }
    } catch (e: SecurityException) {
        throw ToolFailure("对方没有给日历权限，用不了日历。", "没有日历权限")
    }
}

/** "YYYY-MM-DD HH:MM" (in [zone]) or an all-day "YYYY-MM-DD" (midnight UTC, as the calendar keeps it); null when not given. */
private fun eventTime(text: String?, zone: ZoneId): Pair<Long, Boolean>? {
    text ?: return null
    runCatching { LocalDate.parse(text) }.getOrNull()?.let { return it.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() to true }
    runCatching { LocalDateTime.parse(text.replace(' ', 'T')) }.getOrNull()?.let { return it.atZone(zone).toInstant().toEpochMilli() to false }
    throw ToolFailure("时间要写成 YYYY-MM-DD HH:MM，全天的写 YYYY-MM-DD。", "时间无效")
}

/** "2026-12-18 10:00–11:00", or "2026-12-18 全天". */
private fun CalEvent.span(zone: ZoneId): String {
    if (allDay) return "${Instant.ofEpochMilli(begin).atZone(ZoneOffset.UTC).toLocalDate()} 全天"
    val clock = DateTimeFormatter.ofPattern("HH:mm")
    val start = Instant.ofEpochMilli(begin).atZone(zone)
    return "${start.toLocalDate()} ${clock.format(start)}–${clock.format(Instant.ofEpochMilli(end).atZone(zone))}"
}

/** get_location: where the phone is now. */
internal suspend fun ToolBox.locationTool(): ToolOutcome {
    val place = (location ?: throw ToolFailure("这台设备上查不了位置。", "暂时不可用")).here()
    val where = listOfNotNull(place.area, place.district).joinToString(" ").ifBlank { null }
    val minutes = place.ageMs / 60_000
    val lines = listOfNotNull(
        where?.let { "对方在$it" },
        place.address?.let { "地址：$it" },
        String.format(Locale.ROOT, "坐标：%.5f, %.5f", place.lat, place.lon) + (place.accuracy?.let { "（误差约 ${it.roundToInt()} 米）" }.orEmpty()),
        "定位时间：" + if (minutes < 1) "刚刚" else "$minutes 分钟前",
    )
    return ToolOutcome(lines.joinToString("\n"), where?.let { "查了位置：$it" } ?: "查了位置")
}

/** plan_next_visit: the minutes until the companion looks in again; only the latest plan stands. */
internal fun ToolBox.planNextVisit(a: JsonObject, taId: Long): ToolOutcome {
    val plans = visitPlans ?: throw ToolFailure("这台设备上安排不了下次看看。", "暂时不可用")
    val minutes = (a["minutes"] as? JsonPrimitive)?.content?.toIntOrNull()?.takeIf { it > 0 }
        ?: throw ToolFailure("minutes 要是正整数。", "时间无效")
    if (!plans.propose(taId, minutes)) throw ToolFailure("这次的安排已经结束，没有记下。", "没有记下")
    return ToolOutcome("记下了，$minutes 分钟后再来看看。", "安排了 $minutes 分钟后再看看")
}

/**
 * The companion's own phone lock (set_phone_access) and the user's phone (unlock_user_phone,
 * peek_user_phone), within what the user's 权限管家 allows.
 */
internal suspend fun ToolBox.phoneAccessTool(name: String, a: JsonObject, taId: Long): ToolOutcome {
    val store = settingsStore?.takeIf { taId > 0 } ?: return when (name) {
        ToolSpecs.setPhoneAccess.name -> phoneAccessUnavailable(taId, "", "", ToolArgs.text(a, "reason").orEmpty())
        else -> unlockUnavailable(taId, "")
    }
    val s = store.current()
    val mine = TaPhoneProfiles.forTa(s.taPhones, taId)
    val theirs = TaPhoneProfiles.forTa(s.taPhones, -1L)
    val code = ToolArgs.text(a, "passcode")?.trim()
    return when (name) {
        ToolSpecs.setPhoneAccess.name -> {
            val reason = ToolArgs.text(a, "reason")?.trim().orEmpty().take(TaPhoneProfiles.MAX_ACCESS_REASON)
            when (ToolArgs.text(a, "action")) {
                "grant" -> {
                    if (!TaPhoneProfiles.isValidPasscode(code)) throw ToolFailure("grant 需要 4 位纯数字 passcode。", "密码无效")
                    updateTa(taId) { it.grantAccess(code!!, reason, nowMillis()) }
                    ToolOutcome("已向对方开放你的手机，解锁密码是 $code。", "开放了手机")
                }
                "pause" -> {
                    updateTa(taId) { it.pauseAccess(reason, nowMillis()) }
                    ToolOutcome("已暂时锁上你的手机" + (if (reason.isNotEmpty()) "，锁屏上留了「$reason」" else "") + "。", "锁上了手机")
                }
                else -> throw ToolFailure("action 用 grant 或 pause。", "操作无效")
            }
        }
        ToolSpecs.unlockUserPhone.name -> {
            if (!mine.userPhoneAccessAllowed) throw ToolFailure("对方没有允许你打开 TA 的手机。", "没有权限")
            val required = theirs.passcode?.trim()?.takeIf { theirs.lockScreenEnabled && TaPhoneProfiles.isValidPasscode(it) }
                ?: return ToolOutcome("对方的手机没有上锁，不用密码，可以直接用 peek_user_phone 看。", "对方手机没上锁")
            if (code != required) throw ToolFailure("密码不对，没有解锁。对方没告诉你密码时不要猜。", "密码不对")
            updateTa(taId) { it.markUserPhoneUnlocked(required, nowMillis()) }
            ToolOutcome("已解锁对方的手机，可以用 peek_user_phone 看看。", "解锁了对方的手机")
        }
        else -> {
            requireUserPhoneOpen(s, taId)
            val app = ToolArgs.text(a, "app")?.trim()?.lowercase()?.ifEmpty { null } ?: "all"
            val take = if (app == "all") 3 else 10
            val parts = buildList {
                if (app == "all" || app == "album") add("相册（${theirs.albumPhotos.size} 张）：" +
                    theirs.albumPhotos.take(take).joinToString("；") { it.caption.ifBlank { "没写说明的照片" } }.ifEmpty { "空的" })
                if (app == "all" || app == "music") add("音乐喜欢歌单：" +
                    theirs.likedSongs.take(take).joinToString("；") { "《${it.title}》" + if (it.artist.isNotBlank()) "—${it.artist}" else "" }.ifEmpty { "空的" })
                if (app == "all" || app == "browser") add("浏览器：没有搜索和浏览记录。")
                if (app == "all" || app == "todos") add("待办：" + TaPhoneProfiles.filterTodos(db.todos().all(), s.taPhones, -1L)
                    .filter { !it.done }.take(take).joinToString("；") { it.title }.ifEmpty { "没有未完成的" })
                if (app == "all" || app == "diary") add("日记：" + db.diary().all().filter { it.author != "ai" && !it.secret }
                    .sortedByDescending { it.day }.take(take)
                    .joinToString("\n") { "${LocalDate.ofEpochDay(it.day)} ${it.title} ${DiaryBlocks.plainText(DiaryBlocks.decode(it.blocks)).take(200)}" }
                    .ifEmpty { "没有公开的" })
            }
            if (parts.isEmpty()) throw ToolFailure("app 用 all、album、music、browser、todos 或 diary。", "没有这个应用")
            ToolOutcome(parts.joinToString("\n"), "翻看了对方的手机")
        }
    }
}

/** Refuses unless the user's 权限管家 lets companion [taId] into the user's phone and it is open to it now. */
internal fun ToolBox.requireUserPhoneOpen(s: AppSettings, taId: Long) {
    val mine = TaPhoneProfiles.forTa(s.taPhones, taId)
    if (!mine.userPhoneAccessAllowed || !mine.isUserPhoneUnlockedForTa(TaPhoneProfiles.forTa(s.taPhones, -1L), nowMillis())) {
        throw ToolFailure("对方的手机锁着，你不知道现在的密码，看不了。", "手机锁着")
    }
}

/** set_my_phone_charging: plugs the companion's own phone in or out, from the battery level it has reached. */
internal suspend fun ToolBox.chargingTool(a: JsonObject, taId: Long): ToolOutcome {
    val charging = (a["charging"] as? JsonPrimitive)?.booleanOrNull ?: throw ToolFailure("charging 要填 true 或 false。", "参数无效")
    if (settingsStore == null || taId <= 0) return chargingUnavailable(taId, charging)
    val now = nowMillis()
    var line = ""
    updateTa(taId) { p ->
        val (plugged, state) = TaPhoneBattery.setCharging(p, charging, now, ZoneIdResolver(), taId)
        line = TaPhoneBattery.promptStatusLine(state, null, now)
        plugged.copy(lastBatteryActivity = if (charging) "插上了充电器" else "拔掉了充电器", lastBatteryActivityAt = now)
    }
    return ToolOutcome((if (charging) "已插上充电器。" else "已拔掉充电器。") + line, if (charging) "给手机充上电" else "拔了充电线")
}
