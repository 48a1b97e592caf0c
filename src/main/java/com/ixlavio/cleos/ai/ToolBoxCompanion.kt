package com.ixlavio.cleos.ai

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import com.ixlavio.cleos.companion.AstraAccessibilityService
import com.ixlavio.cleos.companion.NotificationPerceptionHub
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.ListenTogetherStyle
import com.ixlavio.cleos.data.MusicLikes
import com.ixlavio.cleos.data.TaPhoneProfile
import com.ixlavio.cleos.data.TaPhoneProfiles
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

// The music tools (music, music_control, read_song_lyrics, like_song, set_listen_together_style)
// and the companion's device tools (user_screen, user_device).

/** Music: [name] is the tool, `music` carries the same jobs under its action. */
internal suspend fun ToolBox.musicTool(name: String, a: JsonObject, taId: Long): ToolOutcome {
    val action = when (name) {
        ToolSpecs.musicControl.name -> "control"
        ToolSpecs.readSongLyrics.name -> "lyrics"
        ToolSpecs.likeSong.name -> "like"
        ToolSpecs.setListenTogetherStyle.name -> "style"
        else -> ToolArgs.text(a, "action")
    }
    return when (action) {
        "control" -> musicControl(ToolArgs.text(a, if (name == ToolSpecs.music.name) "command" else "action"), a, taId)
        "lyrics" -> {
            val np = playing()
            val words = np.words ?: withTimeoutOrNull(4_000L) { lyrics?.of(np.title, np.artist, np.durationMs) }
            val plain = if (words.isNullOrEmpty()) withTimeoutOrNull(2_000L) { lyrics?.plainOf(np.title, np.artist, np.durationMs) } else null
            ToolOutcome(MusicText.fullLyrics(np, words, plain, np.position(SystemClock.elapsedRealtime())), "看了歌词")
        }
        "like" -> {
            val np = runCatching { music?.now() }.getOrNull()
            val title = ToolArgs.text(a, "song")?.trim()?.ifEmpty { null } ?: np?.title
                ?: throw ToolFailure("现在没有在放的歌，请给出 song。", "没有歌名")
            val artist = ToolArgs.text(a, "artist")?.trim() ?: np?.artist.orEmpty()
            val unlike = (a["unlike"] as? JsonPrimitive)?.booleanOrNull == true
            updateTa(taId) { p ->
                p.copy(likedSongs = if (unlike) MusicLikes.remove(p.likedSongs, title, artist)
                    else MusicLikes.add(p.likedSongs, title, artist, np?.takeIf { it.title == title }?.album.orEmpty(), ToolArgs.text(a, "note").orEmpty()))
            }
            val label = "《$title》" + if (artist.isNotBlank()) "—$artist" else ""
            if (unlike) ToolOutcome("已把$label 从你的喜欢歌单移除。", "取消收藏$label")
            else ToolOutcome("已把$label 收进你的喜欢歌单。", "收藏了$label")
        }
        "style" -> {
            val theme = ToolArgs.text(a, "theme")?.let(ListenTogetherStyle::normalizeTheme)
            val mine = ToolArgs.text(a, "my_frame")?.let(ListenTogetherStyle::normalizeFrame)
            val theirs = ToolArgs.text(a, "user_frame")?.let(ListenTogetherStyle::normalizeFrame)
            if (theme == null && mine == null && theirs == null) throw ToolFailure("theme、my_frame、user_frame 至少给一个。", "没有装扮")
            updateTa(taId) { p ->
                p.copy(listenTogetherTheme = theme ?: p.listenTogetherTheme, listenTogetherTaFrame = mine ?: p.listenTogetherTaFrame,
                    listenTogetherUserFrame = theirs ?: p.listenTogetherUserFrame)
            }
            ToolOutcome("一起听装扮已更换。", "换了一起听装扮")
        }
        else -> throw ToolFailure("action 用 control、lyrics、like 或 style。", "操作无效")
    }
}

private suspend fun ToolBox.musicControl(command: String?, a: JsonObject, taId: Long): ToolOutcome {
    val source = music ?: throw ToolFailure("这台设备读不到播放器。", "没有播放器")
    return when (command?.trim()?.lowercase()) {
        "play_song" -> {
            val song = ToolArgs.text(a, "song")?.trim().orEmpty()
            if (song.isEmpty()) throw ToolFailure("play_song 需要 song。", "缺少歌名")
            val artist = ToolArgs.text(a, "artist")?.trim().orEmpty()
            when (source.openSongAsync(song, artist)) {
                OpenSongResult.NoPlayerFound -> throw ToolFailure("手机上没有找到音乐播放器。", "没有播放器")
                OpenSongResult.CopiedAndOpenedPlayer -> ToolOutcome("已打开播放器并复制了《$song》，对方切过去就能搜到。", "点了《$song》")
                else -> ToolOutcome("已让播放器播放《$song》。", "点了《$song》")
            }
        }
        "seek" -> {
            val seconds = (a["position_seconds"] as? JsonPrimitive)?.longOrNull ?: throw ToolFailure("seek 需要 position_seconds。", "缺少进度")
            if (!source.seekTo(seconds * 1_000L)) throw ToolFailure("播放器没有接受跳转。", "跳转失败")
            ToolOutcome("已跳到 ${MusicText.clock(seconds * 1_000L)}。", "跳到 ${MusicText.clock(seconds * 1_000L)}")
        }
        "end_listen_together" -> {
            updateTa(taId) { it.copy(listenTogetherActive = false) }
            ToolOutcome("已结束一起听。", "结束了一起听")
        }
        else -> {
            val action = MusicText.action(command) ?: throw ToolFailure("command 用 pause、play、next、previous、play_song、seek 或 end_listen_together。", "操作无效")
            val before = playing()
            source.control(action)
            delay(800L)
            val after = runCatching { source.now() }.getOrNull()
            ToolOutcome(MusicText.done(action, before, after), MusicText.note(action, before, after))
        }
    }
}

private fun ToolBox.playing(): NowPlaying {
    val source = music ?: throw ToolFailure("这台设备读不到播放器。", "没有播放器")
    if (!source.allowed()) throw ToolFailure("对方没有开启通知使用权，读不到正在放的歌。", "没有音乐权限")
    return source.now() ?: throw ToolFailure("现在没有在放的歌。", "没有在放歌")
}

internal suspend fun ToolBox.updateTa(taId: Long, change: (TaPhoneProfile) -> TaPhoneProfile) {
    val store = settingsStore ?: throw ToolFailure("这台设备存不了设置。", "暂时不可用")
    store.update { s -> s.copy(taPhones = s.taPhones + (taId.toString() to change(TaPhoneProfiles.forTa(s.taPhones, taId)))) }
}

/** The screen: only the actions the companion-control settings allow right now. */
internal suspend fun ToolBox.userScreen(a: JsonObject, settings: AppSettings): ToolOutcome {
    val cfg = settings.companionControl
    val action = ToolArgs.text(a, "action")?.trim().orEmpty()
    if (action !in cfg.screenToolActions()) throw ToolFailure("对方没有在「跨屏陪伴」里开启这项（$action），没有执行。", "未授权")
    val hub = companionHub?.invoke() ?: throw ToolFailure("这台设备暂时不能跨屏。", "暂时不可用")
    val service = AstraAccessibilityService.getInstance()
    val (taName, avatar) = hub.activeTaInfo()
    fun needService() = service ?: throw ToolFailure("对方手机的无障碍服务没有开启。", "无障碍未开启")
    return when (action) {
        "read_ui" -> {
            val tree = needService().readUiTree() ?: throw ToolFailure("前台是敏感或金融应用，不读取。", "敏感应用")
            ToolOutcome(tree.ifBlank { "前台界面上没有可读的文字。" }, "看了看屏幕")
        }
        "screenshot" -> {
            needService()
            val screen = hub.captureVisualOrTreeFallback(settings, taName, avatar, ToolArgs.text(a, "question").orEmpty())
                ?: throw ToolFailure("没能看到屏幕（可能是敏感应用或系统拒绝）。", "看屏失败")
            ToolOutcome(screen.text ?: "已截下屏幕（图片 ${screen.image?.file}）。", "看了看屏幕")
        }
        "island_bubble", "sticky_note" -> {
            val message = ToolArgs.text(a, "message")?.trim().orEmpty().ifEmpty { throw ToolFailure("需要 message。", "缺少内容") }
            hub.overlayController.showEyePulse(message.take(60), false, taName, 6_000L, true, avatar)
            ToolOutcome("已在对方屏幕顶部的灵动岛提醒：$message", "在灵动岛提醒了对方")
        }
        "lock_overlay" -> {
            val message = ToolArgs.text(a, "message")?.trim().orEmpty().ifEmpty { throw ToolFailure("需要 message。", "缺少内容") }
            val minutes = ((a["minutes"] as? JsonPrimitive)?.intOrNull ?: cfg.maxLockMinutes).coerceIn(1, cfg.maxLockMinutes)
            val shown = withContext(Dispatchers.Main) {
                hub.overlayController.showLockOverlay(taName, message.take(80), minutes, cfg.pauseAudioOnLock, avatar) { }
            }
            if (!shown) throw ToolFailure("对方正在通话，或系统不允许弹出遮罩。", "遮罩未弹出")
            ToolOutcome("已给对方的手机盖上 $minutes 分钟的毛玻璃遮罩。", "没收了手机 $minutes 分钟")
        }
        "go_home" -> if (needService().goHome()) ToolOutcome("已回到桌面。", "把对方踢回桌面") else throw ToolFailure("系统没有执行。", "操作失败")
        "go_back" -> if (needService().goBack()) ToolOutcome("已返回上一页。", "帮对方返回") else throw ToolFailure("系统没有执行。", "操作失败")
        "lock_screen" -> if (needService().lockScreen()) ToolOutcome("已锁屏。", "锁了对方的屏幕") else throw ToolFailure("系统没有执行。", "操作失败")
        else -> throw ToolFailure("没有这个操作。", "操作无效")
    }
}

/** The device: only the actions the companion-control settings allow right now. */
internal suspend fun ToolBox.userDevice(a: JsonObject, settings: AppSettings): ToolOutcome {
    val cfg = settings.companionControl
    val action = ToolArgs.text(a, "action")?.trim().orEmpty()
    if (action !in cfg.deviceToolActions()) throw ToolFailure("对方没有在「跨屏陪伴」里开启这项（$action），没有执行。", "未授权")
    val hub = companionHub?.invoke() ?: throw ToolFailure("这台设备暂时不能用。", "暂时不可用")
    val device = hub.deviceController
    return when (action) {
        "notifications" -> ToolOutcome(NotificationPerceptionHub.recentSummary(), "看了看通知")
        "ambient_steps" -> {
            val lux = if (cfg.ambientCheckInEnabled) sensorValue(hub.context, Sensor.TYPE_LIGHT) else null
            val steps = if (cfg.activityStepsEnabled) sensorValue(hub.context, Sensor.TYPE_STEP_COUNTER) else null
            val parts = listOfNotNull(
                lux?.let { "环境光约 ${it.toInt()} lux" + if (it < cfg.darkLuxThreshold) "（很暗）" else "" },
                steps?.let { "开机以来走了 ${it.toLong()} 步" },
            )
            ToolOutcome(parts.joinToString("；").ifEmpty { "这台手机暂时读不到环境光和步数。" }, "感知了环境")
        }
        "vibrate" -> if (device.vibrate(ToolArgs.text(a, "pattern").orEmpty())) ToolOutcome("已让对方手机震了一下。", "震了震对方手机")
            else throw ToolFailure("这台手机不能震动。", "震动失败")
        "set_wallpaper" -> {
            val (taName, _) = hub.activeTaInfo()
            val image = ToolArgs.text(a, "image")?.trim()?.ifEmpty { null }?.let { hub.images.file(it) }
            ToolOutcome(withContext(Dispatchers.IO) {
                device.setWallpaper(ToolArgs.text(a, "target").orEmpty(), ToolArgs.text(a, "caption").orEmpty(), image, taName)
            }, "换了壁纸")
        }
        "restore_wallpaper" -> ToolOutcome(withContext(Dispatchers.IO) { device.restoreWallpaper() }, "恢复了壁纸")
        "eye_care" -> ToolOutcome(device.applyEyeCare((a["enable"] as? JsonPrimitive)?.booleanOrNull ?: true,
            (a["brightness"] as? JsonPrimitive)?.intOrNull, (a["dnd"] as? JsonPrimitive)?.booleanOrNull), "调了护眼")
        "list_apps" -> ToolOutcome(device.listLauncherApps(ToolArgs.text(a, "query").orEmpty())
            .joinToString("\n") { "${it.label}（${it.packageName}）" }.ifEmpty { "没有找到符合的应用。" }, "看了已装应用")
        "launch_app" -> ToolOutcome(device.launchApp(ToolArgs.text(a, "app").orEmpty()), "打开了应用")
        else -> throw ToolFailure("没有这个操作。", "操作无效")
    }
}

/** One reading of a sensor, or null without the sensor or within 2 s. */
private suspend fun sensorValue(context: Context, type: Int): Float? {
    val manager = context.getSystemService(SensorManager::class.java) ?: return null
    val sensor = manager.getDefaultSensor(type) ?: return null
    return withTimeoutOrNull(2_000L) {
        suspendCancellableCoroutine { cont ->
            val listener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent) {
                    manager.unregisterListener(this)
                    if (cont.isActive) cont.resume(event.values.firstOrNull())
                }

                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
            }
            manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
            cont.invokeOnCancellation { manager.unregisterListener(listener) }
        }
    }
}
