package com.ixlavio.cleos.companion

import android.content.Context
import com.ixlavio.cleos.ai.ChatRepository
import com.ixlavio.cleos.ai.MusicSource
import com.ixlavio.cleos.ai.saveUserMessage
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.CompanionControlConfig
import com.ixlavio.cleos.data.ImageStore
import com.ixlavio.cleos.data.MessageImage
import com.ixlavio.cleos.data.SettingsRepository
import com.ixlavio.cleos.data.db.AppDatabase
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

/**
 * Coordinates the companion's presence on the device: keeps the settings' companion control
 * config, the island overlay (status of the active chat, music) and the notification perception
 * in step; glances at guarded apps; sends what the user types on the overlay card, with the
 * screen when asked.
 */
class CompanionControlHub(
    val context: Context,
    val settings: SettingsRepository,
    private val db: AppDatabase,
    private val chat: ChatRepository,
    val images: ImageStore,
    private val music: MusicSource,
    private val scope: CoroutineScope,
) {
    /** What the overlay card attaches of the screen: its text, or a screenshot. */
    data class ScreenContext(val text: String?, val image: MessageImage?)

    val deviceController = DeviceActionController(context)
    val overlayController = DynamicIslandOverlayController(context, deviceController)
    @Volatile var cachedConfig: CompanionControlConfig = CompanionControlConfig()
    @Volatile var cachedActiveConvId: Long? = null
    /** A phase the overlay itself sets while it sends ("正在看屏幕", "正在输入"). */
    val localOverlayPhase = MutableStateFlow<String?>(null)
    private val cooldown = InterventionCooldown()

    /** Starts following settings, companions, the accessibility service, a minute timer and the chat status. */
    fun start() {
        NotificationPerceptionHub.appContext = context.applicationContext
        NotificationPerceptionHub.configProvider = { cachedConfig }
        scope.launch { settings.settings.collect { applyCompanionSettings(it) } }
        scope.launch { AstraAccessibilityService.connected.collect { CompanionControlHubStartConnectedHandler(this@CompanionControlHub)(it) } }
        scope.launch {
            AstraAccessibilityService.foregroundPackage.collect {
                CompanionControlHubStartPackageHandler(this@CompanionControlHub)(it)
                onForegroundPackage(it)
            }
        }
        scope.launch { db.companions().observeAll().collect { CompanionControlHubStartEntitiesHandler(this@CompanionControlHub)(it) } }
        scope.launch {
            flow { var n = 0L; while (true) { delay(60_000L); emit(n++) } }
                .collect { CompanionControlHubStartTimerHandler(this@CompanionControlHub)(it) }
        }
        scope.launch { appChatStatusFlow(localOverlayPhase, chat.streaming, chat.typingIds).collect(ChatStatusCollector(this@CompanionControlHub)) }
    }

    /** The app came to the front (true) or left it: the island gives way to the in-app banner. */
    fun onAppForegroundChanged(foreground: Boolean) {
        overlayController.appInForeground = foreground
        scope.launch { refreshOverlayStateInternal(settings.current()) }
    }

    /** Brings the island in line with [s]: shown on the desktop when allowed, with music when it plays. */
    suspend fun refreshOverlayStateInternal(s: AppSettings) {
        val cfg = s.companionControl
        cachedActiveConvId = activeConversationId()
        overlayController.setDesktopIsland(
            enabled = cfg.masterEnabled && cfg.overlayBubbleEnabled && !overlayController.appInForeground,
            musicPlaying = runCatching { music.allowed() && music.now()?.playing == true }.getOrDefault(false),
        )
    }

    /**
     * A guarded app came to the front: the companion glances at it, at most once per cooldown
     * window, never at an exempt or sensitive app. True when it glanced.
     */
    suspend fun onForegroundPackage(pkg: String): Boolean {
        val cfg = cachedConfig
        if (!cfg.masterEnabled || pkg.isBlank() || pkg == context.packageName) return false
        if (pkg !in cfg.guardedApps || pkg in cfg.exemptApps || CompanionPrivacyGuard.isSensitivePackage(pkg)) return false
        if (cooldown.checkAndMark(cfg.interventionCooldownMinutes) !is CooldownResult.Allowed) return false
        val (taName, avatarFile) = activeTaInfo()
        overlayController.showEyePulse("看到你打开了「${AstraAccessibilityService.resolveAppLabel(context, pkg)}」", false, taName, 4_000L, true, avatarFile)
        if (cfg.hapticFeedbackEnabled) deviceController.vibrate("knock")
        return true
    }

    /** The current companion's chat shown now: the remembered one, else its latest. */
    suspend fun activeConversationId(): Long? {
        val ta = settings.currentCompanion.firstOrNull() ?: return null
        val remembered = settings.currentConversation.firstOrNull()?.let { db.conversations().get(it) }
        return (remembered?.takeIf { it.companionId == ta }?.id
            ?: db.conversations().observeFor(ta).first().sortedWith(UpdatedAtDescComparator()).firstOrNull()?.id)
            .also { cachedActiveConvId = it }
    }

    /** The current companion's name and avatar file (null without one). */
    suspend fun activeTaInfo(): Pair<String, File?> {
        val ta = settings.currentCompanion.firstOrNull()?.let { db.companions().get(it) }
        return (ta?.name?.trim()?.ifEmpty { null } ?: "TA") to ta?.avatar?.let { images.file(it) }?.takeIf { it.isFile }
    }

    /** The text of the screen in front, when reading it is allowed; the companion's eye pulses. */
    suspend fun captureSmartOverlayContext(s: AppSettings, taName: String, avatarFile: File?, text: String): ScreenContext? {
        val cfg = s.companionControl
        if (!cfg.masterEnabled || !cfg.screenTreeEnabled) return null
        val tree = AstraAccessibilityService.getInstance()?.readUiTree() ?: return null
        overlayController.showEyePulse("看了一眼你的屏幕", false, taName, 2_500L, true, avatarFile)
        return ScreenContext(tree.ifBlank { null }, null)
    }

    /** A screenshot when allowed and possible, else the screen's text. */
    suspend fun captureVisualOrTreeFallback(s: AppSettings, taName: String, avatarFile: File?, text: String): ScreenContext? {
        val cfg = s.companionControl
        val shot = (if (cfg.masterEnabled && cfg.screenshotEnabled) AstraAccessibilityService.getInstance()?.screenshot() else null)
            ?: return captureSmartOverlayContext(s, taName, avatarFile, text)
        val file = images.save(shot, "screen-")
        overlayController.showEyePulse("看了一眼你的屏幕", false, taName, 2_500L, true, avatarFile)
        return ScreenContext(null, MessageImage(file, shot.width, shot.height, source = "screen"))
    }

    /** Stores the user's overlay message (with the screen) in [convId] and lets the companion answer. */
    suspend fun onSendFromOverlay(convId: Long, text: String, screenCtx: ScreenContext?) {
        val body = screenCtx?.text?.let { "$text\n\n[我正在看的屏幕]\n$it" } ?: text
        chat.saveUserMessage(null, null, listOfNotNull(screenCtx?.image), null, false, convId, body, chat.stamp())
        chat.answerSoon(convId)
    }
}
