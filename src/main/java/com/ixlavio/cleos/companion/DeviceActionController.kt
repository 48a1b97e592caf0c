/*
 * Carries out device-side actions: haptic patterns, transient audio focus, wallpaper replacement
 * with a rendered caption, eye-care brightness and Do Not Disturb, and listing or launching
 * installed apps. Wallpaper and eye-care changes keep their undo data outside memory: PNG files in
 * backupDir and keys in prefs. A file or key that is present means a change is still waiting to be
 * undone. Setting saves the original only when nothing is saved yet, so repeated changes keep the
 * earliest state. The restore methods use that data and then delete it. pauseExternalAudio and
 * releaseExternalAudio share activeFocusRequest and are meant to be called as a pair.
 */
package com.ixlavio.cleos.companion

import android.app.NotificationManager
import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.io.File
import java.io.FileOutputStream

/**
 * Agentic 执行层：Astra 的“手”。
 *
 * 提供震动反馈、音频焦点接管、壁纸下发、护眼亮度与免打扰控制。
 *
 * Wallpaper, brightness and DND changes keep a backup (wallpaper images in
 * files, settings in SharedPreferences) so [restoreWallpaper] / [restoreEyeCare]
 * can undo them.
 */
class DeviceActionController(private val context: Context) {

    /**
     * Holds the pre-change brightness value, brightness mode and interruption filter;
     * hasSavedEyeCareRestore and restoreEyeCare treat the mere presence of a key as pending undo
     * work.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("astra_device_restore", Context.MODE_PRIVATE)
    /**
     * Holds lock.png and home.png; a file here means that surface's original wallpaper has not
     * been restored yet.
     */
    private val backupDir: File = File(context.filesDir, "astra_wallpaper_backup")

    // ---- Haptic ----

    /** [pattern]: alert | knock | heartbeat; anything else plays the default short pattern. */
    fun vibrate(pattern: String): Boolean {
        // VibratorManager exists only from API 31, so older releases fall back to the Vibrator
        // service directly.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            context.getSystemService(Vibrator::class.java)
        }
        if (vibrator == null || !vibrator.hasVibrator()) return false
        // Timings alternate off/on durations in milliseconds starting with a 0 ms delay, and
        // amplitudes are 0 on the off slots; e.g. "alert" is two 75 ms pulses at amplitude 210
        // separated by a 90 ms gap. Input is trimmed and lowercased, so " Alert" also matches.
        val (timings, amplitudes) = when (pattern.trim().lowercase()) {
            "alert" -> longArrayOf(0L, 75L, 90L, 75L) to intArrayOf(0, 210, 0, 210)
            "knock" -> longArrayOf(0L, 42L, 85L, 42L, 85L, 58L) to intArrayOf(0, 150, 0, 170, 0, 190)
            "heartbeat" -> longArrayOf(0L, 60L, 120L, 95L, 460L, 60L, 120L, 95L) to intArrayOf(0, 130, 0, 200, 0, 130, 0, 200)
            else -> longArrayOf(0L, 35L, 90L, 45L) to intArrayOf(0, 110, 0, 135)
        }
        // True only means the vibrate call did not throw; a repeat index of -1 plays the waveform
        // once.
        return runCatching {
            if (vibrator.hasAmplitudeControl()) {
                vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1))
            } else {
                // Without amplitude control the same timings play as plain on/off segments at the
                // device's fixed strength.
                vibrator.vibrate(VibrationEffect.createWaveform(timings, -1))
            }
        }.isSuccess
    }

    // ---- Audio focus ----

    private var activeFocusRequest: AudioFocusRequest? = null

    /** 当前是否处于响铃 / 通话 / 通信模式（不应干扰语音交流）。 */
    fun isPhoneCallActive(): Boolean {
        val am = context.getSystemService(AudioManager::class.java) ?: return false
        // Ringing is included so that incoming calls also count as busy, not only calls in
        // progress.
        return am.mode == AudioManager.MODE_IN_CALL ||
            am.mode == AudioManager.MODE_IN_COMMUNICATION ||
            am.mode == AudioManager.MODE_RINGTONE
    }

    /**
     * 申请瞬时焦点以暂停外部音乐/视频。
     */
    fun pauseExternalAudio(): Boolean {
        val am = context.getSystemService(AudioManager::class.java) ?: return false
        return runCatching {
            // Transient focus asks other players to pause until the focus is abandoned; with
            // delayed gain disabled, the result is decided now rather than later through a
            // listener.
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                .setAcceptsDelayedFocusGain(false)
                .build()
            // Stored before the request so releaseExternalAudio can abandon it even when focus was
            // not granted; a later call replaces the stored request.
            activeFocusRequest = request
            am.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        }.getOrDefault(false)
    }

    fun releaseExternalAudio() {
        // Clearing the field first makes a second release a no-op, even if the AudioManager lookup
        // below fails.
        val req = activeFocusRequest ?: return
        activeFocusRequest = null
        val am = context.getSystemService(AudioManager::class.java) ?: return
        runCatching { am.abandonAudioFocusRequest(req) }
    }

    // ---- Wallpaper ----

    fun hasWallpaperBackup(): Boolean =
        File(backupDir, "lock.png").isFile || File(backupDir, "home.png").isFile

    /**
     * 一键换壁纸：将 [imageFile]（可选）渲染为带文案的极简壁纸。
     * 若尚无备份，会先备份当前桌面/锁屏壁纸，便于 [restoreWallpaper] 撤销。
     */
    fun setWallpaper(target: String, caption: String, imageFile: File? = null, taName: String = "Astra"): String {
        val wm = WallpaperManager.getInstance(context)
        // Both "home" and "system" mean the home screen; any other text, including blank, targets
        // only the lock screen.
        val which = when (target.trim().lowercase()) {
            "home" -> WallpaperManager.FLAG_SYSTEM
            "system" -> WallpaperManager.FLAG_SYSTEM
            "both" -> WallpaperManager.FLAG_LOCK or WallpaperManager.FLAG_SYSTEM
            else -> WallpaperManager.FLAG_LOCK
        }
        // Runs before the new bitmap is set so the current wallpaper can still be read; only
        // surfaces without a backup are saved.
        backupWallpaperIfMissing(wm, which)
        // A missing or non-file imageFile falls back to the generated gradient wallpaper instead
        // of failing.
        val bitmap = if (imageFile?.isFile == true) {
            decodeAndCaptionBitmap(imageFile, caption.trim(), taName)
        } else {
            renderMinimalistLockBitmap(caption.trim(), taName)
        }
        // Only the decode path can yield null, so the system wallpaper stays untouched when the
        // image cannot be read.
        if (bitmap == null) return "未能生成壁纸图像，壁纸未改动。"
        return try {
            // The null crop hint uses the whole bitmap; the same flags decide which surfaces
            // change.
            wm.setBitmap(bitmap, null, true, which)
            val scopeText = when (which) {
                WallpaperManager.FLAG_SYSTEM -> "桌面壁纸"
                WallpaperManager.FLAG_LOCK or WallpaperManager.FLAG_SYSTEM -> "锁屏与桌面壁纸"
                else -> "锁屏壁纸"
            }
            // Only the first 40 characters of the caption are echoed in the reply.
            val safeCaption = if (caption.isBlank()) "" else "，附了一句「${caption.take(40)}」"
            "已为你换上新的${scopeText}${safeCaption}（可在「跨屏陪伴与权限」一键恢复）。"
        } catch (t: Throwable) {
            "更换壁纸失败：${t.message ?: "系统未允许"}"
        } finally {
            // The bitmap is recycled after either outcome, so it must not be reused by callers.
            bitmap.recycle()
        }
    }

    /**
     * Home is restored before lock, and each backup is deleted once read even if decoding fails.
     * If setBitmap throws, the exception leaves this method and that backup file stays.
     */
    fun restoreWallpaper(): String {
        val wm = WallpaperManager.getInstance(context)
        val lock = File(backupDir, "lock.png")
        val home = File(backupDir, "home.png")
        var restored = 0
        if (home.isFile) {
            val bmp = BitmapFactory.decodeFile(home.absolutePath)
            if (bmp != null) {
                try {
                    wm.setBitmap(bmp, null, true, WallpaperManager.FLAG_SYSTEM)
                    restored++
                } finally {
                    bmp.recycle()
                }
            }
            home.delete()
        }
        if (lock.isFile) {
            val bmp = BitmapFactory.decodeFile(lock.absolutePath)
            if (bmp != null) {
                try {
                    wm.setBitmap(bmp, null, true, WallpaperManager.FLAG_LOCK)
                    restored++
                } finally {
                    bmp.recycle()
                }
            }
            lock.delete()
        }
        // One surface counts as success; e.g. only home.png restored still gives the success
        // message.
        return if (restored > 0) "已恢复你原来的壁纸。"
        else "系统限制导致此前无法读取原壁纸备份，请到系统设置「壁纸」中重选你喜欢的壁纸。"
    }

    private fun backupWallpaperIfMissing(wm: WallpaperManager, which: Int) {
        backupDir.mkdirs()
        // Kotlin's infix and binds tighter than !=, so this tests the FLAG_LOCK bit of which.
        if (which and WallpaperManager.FLAG_LOCK != 0) {
            val target = File(backupDir, "lock.png")
            // An existing file is never overwritten, so after two wallpaper changes the backup is
            // still the wallpaper from before the first one.
            if (!target.exists()) saveWallpaperFlagToFile(wm, WallpaperManager.FLAG_LOCK, target)
        }
        if (which and WallpaperManager.FLAG_SYSTEM != 0) {
            val target = File(backupDir, "home.png")
            if (!target.exists()) saveWallpaperFlagToFile(wm, WallpaperManager.FLAG_SYSTEM, target)
        }
    }

    private fun saveWallpaperFlagToFile(wm: WallpaperManager, flag: Int, out: File) {
        runCatching {
            // The return exits the whole function through inline runCatching; with no readable
            // wallpaper file nothing is written and restore later reports that it could not
            // restore.
            val pfd = wm.getWallpaperFile(flag) ?: return
            pfd.use { f ->
                val bmp = BitmapFactory.decodeFileDescriptor(f.fileDescriptor) ?: return
                try {
                    // PNG is lossless, so the quality argument has no effect on the output.
                    FileOutputStream(out).use { os -> bmp.compress(Bitmap.CompressFormat.PNG, 95, os) }
                } finally {
                    bmp.recycle()
                }
            }
        }
    }

    private fun decodeAndCaptionBitmap(file: File, caption: String, taName: String): Bitmap? {
        val source = BitmapFactory.decodeFile(file.absolutePath) ?: return null
        // With no caption the decoded image is used as it is, with no scrim.
        if (caption.isBlank()) return source
        // Decoded bitmaps can be immutable, so a mutable ARGB_8888 copy is drawn on. The source is
        // recycled either way, and a failed copy yields null.
        val mutable = try {
            source.copy(Bitmap.Config.ARGB_8888, true)
        } finally {
            source.recycle()
        } ?: return null
        val canvas = Canvas(mutable)
        val width = mutable.width.toFloat()
        val height = mutable.height.toFloat()
        // The scrim fades from transparent to a dark tint from 65% of the height to the bottom;
        // e.g. a 2000 px tall image darkens from y=1300 while the caption starts at y=1600.
        val scrimPaint = Paint().apply {
            shader = LinearGradient(
                0f, height * 0.65f, 0f, height,
                Color.TRANSPARENT, Color.argb(190, 8, 10, 16),
                Shader.TileMode.CLAMP,
            )
        }
        canvas.drawRect(0f, height * 0.65f, width, height, scrimPaint)
        drawCaptionBlock(canvas, width, height * 0.8f, caption, taName)
        return mutable
    }

    /**
     * The fixed 1080x2400 size does not depend on the real screen resolution.
     */
    private fun renderMinimalistLockBitmap(caption: String, taName: String): Bitmap {
        val w = 1080
        val h = 2400
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val bgPaint = Paint().apply {
            // With null positions the three colours spread evenly along the top-left to
            // bottom-right diagonal.
            shader = LinearGradient(
                0f, 0f, w.toFloat(), h.toFloat(),
                intArrayOf(
                    Color.rgb(9, 11, 18),
                    Color.rgb(18, 22, 34),
                    Color.rgb(10, 12, 20),
                ),
                null,
                Shader.TileMode.CLAMP,
            )
        }
        canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), bgPaint)
        val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // For 1080x2400 the glow centre is at about (562, 1008) with a radius of 594, drawn
            // above the caption top at 1152.
            shader = RadialGradient(
                w * 0.52f, h * 0.42f, w * 0.55f,
                Color.argb(65, 96, 155, 255),
                Color.TRANSPARENT,
                Shader.TileMode.CLAMP,
            )
        }
        canvas.drawCircle(w * 0.52f, h * 0.42f, w * 0.55f, glow)
        drawCaptionBlock(canvas, w.toFloat(), h * 0.48f, caption.ifBlank { "早点休息，别太晚。" }, taName)
        return bitmap
    }

    /**
     * For width 1080 the padding is 129 px per side, the wrap width 822 px, the caption size 47.5
     * px (kept within 32..54) and the signature size 30.2 px.
     */
    private fun drawCaptionBlock(canvas: Canvas, width: Float, topY: Float, caption: String, taName: String) {
        val padding = (width * 0.12f).toInt()
        // The 200 px floor keeps StaticLayout from getting a zero or negative width on very narrow
        // images.
        val maxWidth = (width - padding * 2).toInt().coerceAtLeast(200)
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(240, 244, 247, 255)
            textSize = (width * 0.044f).coerceIn(32f, 54f)
            isFakeBoldText = false
        }
        // The caption is cut to 90 characters and centred within the wrap width, so long text
        // grows downward.
        val layout = StaticLayout.Builder.obtain(caption.take(90), 0, caption.take(90).length, textPaint, maxWidth)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setLineSpacing(12f, 1f)
            .build()
        // The translate is undone before the signature is drawn, so the signature uses the
        // untranslated coordinates.
        val saveCount = canvas.save()
        canvas.translate(padding.toFloat(), topY)
        try {
            layout.draw(canvas)
        } finally {
            canvas.restoreToCount(saveCount)
        }

        val signature = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(165, 205, 215, 235)
            textSize = (width * 0.028f).coerceIn(22f, 34f)
            textAlign = Paint.Align.CENTER
        }
        val name = if (taName.isBlank()) "Astra" else taName
        // The signature baseline sits 54 px below the bottom of the caption block, centred on the
        // full width.
        canvas.drawText("— $name", width / 2f, topY + layout.height + 54f, signature)
    }

    // ---- Eye-care / DND ----

    fun hasSavedEyeCareRestore(): Boolean =
        prefs.contains(KEY_SAVED_BRIGHTNESS) || prefs.contains(KEY_SAVED_DND_FILTER)

    /**
     * Disabling means undoing; a null brightnessPercent skips brightness, and DND changes only
     * when enableDnd is true.
     */
    fun applyEyeCare(enable: Boolean, brightnessPercent: Int?, enableDnd: Boolean?): String {
        if (!enable) return restoreEyeCare()
        val notes = mutableListOf<String>()
        brightnessPercent?.let { percent ->
            if (Settings.System.canWrite(context)) {
                runCatching {
                    // Only the first change saves the originals, so a second eye-care call cannot
                    // record the dimmed value as the original.
                    if (!prefs.contains(KEY_SAVED_BRIGHTNESS)) {
                        prefs.edit()
                            .putInt(KEY_SAVED_BRIGHTNESS, Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128))
                            .putInt(KEY_SAVED_BRIGHTNESS_MODE, Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC))
                            .apply()
                    }
                    // The percent is clamped to 8..100 and scaled to 0..255 with a floor of 20;
                    // e.g. 50 gives 127, 3 becomes 8 and gives 20, and 100 gives 255. Manual mode
                    // is set first so adaptive brightness does not override the value.
                    val value = (255f * (percent.coerceIn(8, 100) / 100f)).toInt().coerceIn(20, 255)
                    Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                    Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, value)
                }.onSuccess { notes.add("屏幕亮度已调至约 ${percent.coerceIn(8, 100)}%") }
                    .onFailure { notes.add("亮度调节失败（${it.message ?: "系统限制"}）") }
            } else {
                notes.add("未授予「修改系统设置」权限，跳过调亮度")
            }
        }
        if (enableDnd == true) {
            val nm = context.getSystemService(NotificationManager::class.java)
            if (nm != null && nm.isNotificationPolicyAccessGranted) {
                runCatching {
                    if (!prefs.contains(KEY_SAVED_DND_FILTER)) {
                        // The current filter is saved only once, so repeated calls keep the filter
                        // from before the first change.
                        prefs.edit().putInt(KEY_SAVED_DND_FILTER, nm.currentInterruptionFilter).apply()
                    }
                    // The priority filter silences everything except what the user's priority
                    // settings allow.
                    nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
                }.onSuccess { notes.add("已开启专注勿扰") }
                    .onFailure { notes.add("勿扰开启失败") }
            } else {
                notes.add("未授予「勿扰权限」，跳过开启勿扰")
            }
        }
        return if (notes.isEmpty()) "未更改护眼与勿扰状态。"
        else "${notes.joinToString("；")}（可在设置页或取消没收时一键恢复）。"
    }

    /**
     * Saved keys are removed only after the system write succeeds, so a failure or missing
     * permission leaves them in place for a later retry.
     */
    fun restoreEyeCare(): String {
        val notes = mutableListOf<String>()
        if (prefs.contains(KEY_SAVED_BRIGHTNESS) && Settings.System.canWrite(context)) {
            runCatching {
                val value = prefs.getInt(KEY_SAVED_BRIGHTNESS, 128)
                val mode = prefs.getInt(KEY_SAVED_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
                // The saved value is written before the saved mode, so an original automatic mode
                // is turned back on last.
                Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, value)
                Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, mode)
                prefs.edit().remove(KEY_SAVED_BRIGHTNESS).remove(KEY_SAVED_BRIGHTNESS_MODE).apply()
            }.onSuccess { notes.add("已恢复原屏幕亮度") }
                .onFailure { notes.add("原屏幕亮度恢复失败（${it.message ?: "系统限制"}），稍后可再试") }
        } else if (prefs.contains(KEY_SAVED_BRIGHTNESS)) {
            notes.add("未授予「修改系统设置」权限，原屏幕亮度尚未恢复")
        }
        if (prefs.contains(KEY_SAVED_DND_FILTER)) {
            val nm = context.getSystemService(NotificationManager::class.java)
            if (nm != null && nm.isNotificationPolicyAccessGranted) {
                runCatching {
                    // The INTERRUPTION_FILTER_ALL fallback is only read if the key disappears
                    // between the contains check and this read.
                    val filter = prefs.getInt(KEY_SAVED_DND_FILTER, NotificationManager.INTERRUPTION_FILTER_ALL)
                    nm.setInterruptionFilter(filter)
                    prefs.edit().remove(KEY_SAVED_DND_FILTER).apply()
                }.onSuccess { notes.add("已恢复原勿扰模式") }
                    .onFailure { notes.add("原勿扰模式恢复失败（${it.message ?: "系统限制"}），稍后可再试") }
            } else {
                notes.add("未授予「勿扰模式权限」，原勿扰模式尚未恢复")
            }
        }
        return if (notes.isEmpty()) "当前没有待恢复的亮度或勿扰改动。" else "${notes.joinToString("；")}。"
    }

    // ---- Local apps ----

    /**
     * 列出本机可启动应用（不含本应用），可按名称或包名过滤，
     * 用于把口语化的应用名称解析为真实包名。
     */
    fun listLauncherApps(query: String = "", limit: Int = 35): List<InstalledAppInfo> {
        val pm = context.packageManager
        val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // API 33 replaced the int-flags overload with ResolveInfoFlags; 0 asks for default
        // matching.
        val resolved = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.queryIntentActivities(launcherIntent, PackageManager.ResolveInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION") pm.queryIntentActivities(launcherIntent, 0)
        }
        val q = query.trim().lowercase()
        // Entries without an activity and this app's own package are dropped. A blank label falls
        // back to the package name.
        return resolved.mapNotNull { info ->
            val pkg = info.activityInfo?.packageName ?: return@mapNotNull null
            if (pkg == context.packageName) return@mapNotNull null
            val label = info.loadLabel(pm)?.toString()?.trim().orEmpty().ifEmpty { pkg }
            InstalledAppInfo(pkg, label)
        }
            .distinctBy { it.packageName }
            .filter { q.isEmpty() || it.label.lowercase().contains(q) || it.packageName.lowercase().contains(q) }
            .sortedBy { it.label }
            .take(limit.coerceIn(1, 100))
    }

    fun launchApp(queryOrPackage: String): String {
        val raw = queryOrPackage.trim()
        if (raw.isEmpty()) return "请提供要打开的应用名称或包名。"
        val apps = listLauncherApps(query = raw, limit = 100)
        // Matches are tried in order: exact package, exact label, then substring in either. Only
        // apps whose label or package contains the text are searched, up to 100 by label.
        val app = apps.firstOrNull { it.packageName.equals(raw, ignoreCase = true) }
            ?: apps.firstOrNull { it.label.equals(raw, ignoreCase = true) }
            ?: apps.firstOrNull { it.label.lowercase().contains(raw.lowercase()) || it.packageName.lowercase().contains(raw.lowercase()) }
        // With no match, the raw text itself is tried as a package name.
        val packageName = app?.packageName ?: raw
        val label = app?.label ?: packageName
        // The sensitivity check runs on the resolved package before any launch intent is built,
        // including for raw unmatched text.
        if (CompanionPrivacyGuard.isSensitivePackage(packageName)) {
            return "「$label」属于系统敏感或金融隐私应用，禁止由 AI 自动拉起。"
        }
        val launch = context.packageManager.getLaunchIntentForPackage(packageName)
            ?: return "找不到可打开的应用「$raw」。"
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return runCatching {
            context.startActivity(launch)
            "已为你打开「$label」。"
        }.getOrElse { "拉起「$label」失败：${it.message ?: "系统拒绝"}" }
    }

    /**
     * Keys shared by applyEyeCare, restoreEyeCare and hasSavedEyeCareRestore; the mode key is only
     * written and removed together with the brightness key.
     */
    companion object {
        private const val KEY_SAVED_BRIGHTNESS = "saved_brightness"
        private const val KEY_SAVED_BRIGHTNESS_MODE = "saved_brightness_mode"
        private const val KEY_SAVED_DND_FILTER = "saved_dnd_filter"
    }
}
