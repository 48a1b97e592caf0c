/*
 * Holds the state the settings screens read and sends their edits to the stores in the app
 * container. App settings and the companion list are shared as eagerly started StateFlows. The
 * current TA's own fields are copied into Compose state by show, which runs on creation, on
 * reloadCompanion, and after an updateCompanion write when the edited row is still the shown one.
 * App-setting edits only go through c.settings.update and are never copied into local state here.
 * Backup, restore and undo run on the app scope, and backupBusy keeps a second one from starting
 * while one is running.
 */
package com.ixlavio.cleos.ui.settings

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.ai.ApiEndpoint
import com.ixlavio.cleos.ai.ToolGroup
import com.ixlavio.cleos.companion.InstalledAppInfo
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.BubbleComponent
import com.ixlavio.cleos.data.BubbleDecoration
import com.ixlavio.cleos.data.CompanionControlConfig
import com.ixlavio.cleos.data.TaPhoneProfiles
import com.ixlavio.cleos.data.db.CompanionEntity
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

const val PERSONA_LIMIT = 30000

/** The settings pages' state: app settings, the current TA's own settings, and the backup and import messages. */
class SettingsViewModel(val c: AppContainer) : ViewModel() {
    /**
     * Eagerly starts collecting when the view model is built, so value follows the store even
     * before any screen collects; AppSettings() is only the value until the first emission.
     */
    val settings: StateFlow<AppSettings> = c.settings.settings.stateIn(viewModelScope, SharingStarted.Eagerly, AppSettings())
    val companions: StateFlow<List<CompanionEntity>> = c.companions.all.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Stays 0 until the first show finishes; only show writes it, and show writes every TA field
     * below from the same row in one call.
     */
    var companionId by mutableLongStateOf(0L); private set
    var aiName by mutableStateOf(""); private set
    var companionCount by mutableIntStateOf(0)
    var persona by mutableStateOf("")
    var companionNotice by mutableStateOf<String?>(null)

    var freeTopicEnabled by mutableStateOf(false); private set
    var freeTopicLevel by mutableIntStateOf(1); private set
    var freeTopicQuietOn by mutableStateOf(true); private set
    var freeTopicQuietStart by mutableIntStateOf(1380); private set
    var freeTopicQuietEnd by mutableIntStateOf(480); private set
    var incomingCallsEnabled by mutableStateOf(false); private set
    var incomingCallMode by mutableStateOf("limited"); private set
    var incomingCallIntervalMinutes by mutableIntStateOf(120); private set
    var incomingCallDailyMax by mutableIntStateOf(4); private set
    var instantLetterMode by mutableStateOf("requested"); private set
    var messageStyle by mutableStateOf("natural"); private set
    var messageStyleSaving by mutableStateOf(false); private set
    var messageStyleError by mutableStateOf<String?>(null); private set

    var memoryMessage by mutableStateOf("")
    var backupMessage by mutableStateOf("")
    var backupBusy by mutableStateOf(false)
    /**
     * Read once at construction from the backup store; later changes depend on whoever writes this
     * public property.
     */
    var canUndoRestore by mutableStateOf(c.backup.hasSnapshot)

    /**
     * Not shown on screen; chooseMessageStyle passes it with companionId to setMessageStyle.
     */
    private var createdAt = 0L

    /**
     * reloadCompanion and the collector each launch their own coroutine, so neither waits for the
     * other.
     */
    init {
        reloadCompanion()
        viewModelScope.launch { c.companions.all.collect(CompanionCollector(this@SettingsViewModel)) }
    }

    /** Reads the current TA again (after a switch or a change made elsewhere, e.g. by the subscription). */
    fun reloadCompanion() {
        // current() is called inside a coroutine, so the fields keep their old values until it
        // returns and show runs.
        viewModelScope.launch { show(c.companions.current()) }
    }

    private fun show(ta: CompanionEntity) {
        companionId = ta.id
        createdAt = ta.createdAt
        aiName = ta.name
        persona = ta.persona
        freeTopicEnabled = ta.freeTopicEnabled
        freeTopicLevel = ta.freeTopicLevel
        freeTopicQuietOn = ta.freeTopicQuietOn
        freeTopicQuietStart = ta.freeTopicQuietStart
        freeTopicQuietEnd = ta.freeTopicQuietEnd
        incomingCallsEnabled = ta.incomingCallsEnabled
        incomingCallMode = ta.incomingCallMode
        incomingCallIntervalMinutes = ta.incomingCallIntervalMinutes
        incomingCallDailyMax = ta.incomingCallDailyMax
        instantLetterMode = ta.instantLetterMode
        messageStyle = ta.messageStyle
    }

    /** Changes the current TA's row and shows the result. */
    private fun updateCompanion(transform: (CompanionEntity) -> CompanionEntity) {
        // The id is read before launching, so the write goes to the TA shown when the edit was
        // made, even if a switch happens while the coroutine waits.
        val id = companionId
        viewModelScope.launch {
            c.companions.update(id, transform)
            // The row is shown only if it is still the current TA; a write that finishes after a
            // switch therefore cannot overwrite the new TA's fields.
            c.companions.get(id)?.let { if (it.id == companionId) show(it) }
        }
    }

    private fun updateSettings(transform: (AppSettings) -> AppSettings) {
        viewModelScope.launch { c.settings.update(transform) }
    }

    /**
     * Only the companionControl part of AppSettings is replaced; every other setting is copied
     * unchanged.
     */
    fun updateCompanionControl(transform: (CompanionControlConfig) -> CompanionControlConfig) =
        updateSettings { it.copy(companionControl = transform(it.companionControl)) }

    /** The launcher apps the user can pick for the notification whitelist and the guarded apps. */
    fun listUserApps(): List<InstalledAppInfo> = c.companionHub.deviceController.listLauncherApps()

    fun previewDesktopIsland() {
        // The package-level function is named in full so that it is not confused with this member
        // of the same name.
        viewModelScope.launch { com.ixlavio.cleos.ui.settings.previewDesktopIsland(c.companionHub.overlayController, aiName, this@SettingsViewModel, companionId) }
    }

    fun previewLockOverlay() {
        viewModelScope.launch { com.ixlavio.cleos.ui.settings.previewLockOverlay(c.companionHub, aiName, this@SettingsViewModel, companionId) }
    }

    fun restoreUserWallpaper() {
        viewModelScope.launch { companionNotice = restoreUserWallpaperResult(this@SettingsViewModel) }
    }

    /**
     * Unlike the wallpaper restore, this one runs directly on the caller's thread, and its
     * returned text becomes the notice.
     */
    fun restoreUserEyeCare() {
        companionNotice = c.companionHub.deviceController.restoreEyeCare()
    }

    fun setTool(group: ToolGroup, on: Boolean) = updateSettings { it.copy(tools = if (on) it.tools + group else it.tools - group) }

    fun setFreeTopic(on: Boolean) = updateCompanion { it.copy(freeTopicEnabled = on) }
    fun chooseFreeTopicLevel(level: Int) = updateCompanion { it.copy(freeTopicLevel = level) }
    fun setFreeTopicQuiet(on: Boolean) = updateCompanion { it.copy(freeTopicQuietOn = on) }
    fun setFreeTopicTime(isStart: Boolean, minutes: Int) =
        updateCompanion { if (isStart) it.copy(freeTopicQuietStart = minutes) else it.copy(freeTopicQuietEnd = minutes) }

    /** Changes the current TA's feed visit settings; its visits are then scheduled as at app start ([com.ixlavio.cleos.ai.FeedVisits.start]). */
    fun setFeedVisit(transform: (CompanionEntity) -> CompanionEntity) {
        // As in updateCompanion, the id is captured before the launch. Unlike there, the fields
        // are not reshown afterwards.
        val id = companionId
        viewModelScope.launch {
            c.companions.update(id, transform)
            // Runs only after the update returns, so the scheduling reads the new values.
            c.feedVisits.start()
        }
    }

    fun setIncomingCalls(on: Boolean) = updateCompanion { it.copy(incomingCallsEnabled = on) }
    fun chooseIncomingCallMode(mode: String) = updateCompanion { it.copy(incomingCallMode = mode) }
    fun chooseIncomingCallIntervalMinutes(minutes: Int) = updateCompanion { it.copy(incomingCallIntervalMinutes = minutes) }
    /**
     * Same effect as chooseIncomingCallIntervalMinutes.
     */
    fun chooseIncomingCallInterval(minutes: Int) = chooseIncomingCallIntervalMinutes(minutes)
    fun chooseIncomingCallDailyMax(max: Int) = updateCompanion { it.copy(incomingCallDailyMax = max) }
    fun chooseInstantLetterMode(mode: String) = updateCompanion { it.copy(instantLetterMode = mode) }

    fun chooseMessageStyle(id: String) {
        // Ignores a second choice while a save is in progress; the flag is cleared in finally, so
        // a failed save does not leave it stuck.
        if (messageStyleSaving) return
        messageStyleSaving = true
        messageStyleError = null
        viewModelScope.launch {
            try {
                c.companions.setMessageStyle(companionId, createdAt, id)
                // Set only after the save succeeds, so on failure the previous style stays
                // selected.
                messageStyle = id
            } catch (e: Exception) {
                // Uses the fixed fallback text when the exception has no message.
                messageStyleError = e.message ?: "没有保存成功"
            } finally {
                messageStyleSaving = false
            }
        }
    }

    /**
     * The decoration is normalized before it is stored, as in importBubbleComponent.
     */
    fun setBubbleDecoration(decoration: BubbleDecoration) = updateSettings { it.copy(bubbleDecoration = decoration.normalized()) }

    /** Stores a picture for the bubbles: [slot] "face" or "star" sets that picture, anything else adds a placed component. */
    fun importBubbleComponent(bitmap: Bitmap, slot: String) {
        viewModelScope.launch {
            // The picture is saved first, and the name returned by save is what the decoration
            // stores.
            val name = c.images.save(bitmap, "bubble-")
            c.settings.update {
                val d = it.bubbleDecoration
                it.copy(bubbleDecoration = when (slot) {
                    "face" -> d.copy(faceImage = name)
                    "star" -> d.copy(starImage = name)
                    else -> d.copy(components = d.components + BubbleComponent(name))
                }.normalized())
            }
        }
    }

    fun setMessageSpacing(dp: Int) = updateSettings { it.copy(messageSpacing = dp) }
    /** My bubble's colour (ARGB), null for the theme's own. */
    fun setMyBubble(color: Int?) = updateSettings { it.copy(myBubble = color?.let { c -> String.format("#%08X", c) }) }
    fun setExpandVoiceText(on: Boolean) = updateSettings { it.copy(expandVoiceText = on) }
    fun setMessageColors(on: Boolean) = updateSettings { it.copy(messageColors = on) }
    fun setMessageRichText(on: Boolean) = updateSettings { it.copy(messageRichText = on) }
    fun setShowTokenUsage(on: Boolean) = updateSettings { it.copy(showTokenUsage = on) }

    /** The saved key of the transcription service, to show it on request. */
    suspend fun revealVoiceKey(): String = c.secrets.key(c.settings.current().voiceBaseUrl).orEmpty()

    /**
     * Saves the current TA's endpoint for [target]: address and model on the TA (vision: on its phone profile),
     * the key (when one is typed) in the secret store under the address; the pair goes to the saved profiles.
     */
    suspend fun saveEndpoint(target: EndpointTarget, baseUrl: String, model: String, key: String) {
        // All trailing slashes go, so " host/v1// " becomes "host/v1"; listModels normalizes the
        // address the same way, so keys are stored and looked up under the same string.
        val url = baseUrl.trim().trimEnd('/')
        val id = companionId
        // A blank key leaves any saved key for this address unchanged.
        if (key.isNotBlank()) c.secrets.setKey(url, key.trim())
        when (target) {
            EndpointTarget.Chat -> c.companions.update(id) { it.copy(apiBaseUrl = url, apiModel = model.trim()) }
            EndpointTarget.Spoken -> c.companions.update(id) { it.copy(spokenApiBaseUrl = url, spokenApiModel = model.trim()) }
            EndpointTarget.Vision -> c.settings.update {
                val phones = it.taPhones.toMutableMap()
                // Builds on the TA's current phone profile from the map and replaces its entry,
                // keyed by the id as text.
                phones[id.toString()] = TaPhoneProfiles.forTa(phones, id).setVisionEndpoint(url, model.trim())
                it.copy(taPhones = phones)
            }
        }
        // Saved only when both address and model are given; runCatching means a failure here does
        // not undo or stop the endpoint save.
        if (url.isNotEmpty() && model.isNotBlank()) runCatching { c.modelProfiles.save(url, model.trim()) }
        // The writes above bypass updateCompanion, so the TA is read again to refresh the shown
        // fields.
        reloadCompanion()
    }

    /** The models an address offers (its /models list), with the typed key or the one saved for it. */
    suspend fun listModels(baseUrl: String, key: String): List<String> {
        val url = baseUrl.trim().trimEnd('/')
        // A typed key takes priority; a blank one falls back to the key saved for the normalized
        // address, or to an empty string.
        return c.chatClient.models(ApiEndpoint(url, key.ifBlank { c.secrets.key(url).orEmpty() }, ""))
    }

    fun showBackupMessage(message: String) = runBackupFinish(this, message)

    /** Writes a backup to [open]'s stream. */
    fun backup(open: () -> OutputStream?) = backupJob("备份完成：") {
        (open() ?: error("无法创建文件。")).use { c.backup.export(it) }
    }

    /** Restores the backup read from [open]'s stream; the old data can be brought back with [undoRestore]. */
    fun restore(open: () -> InputStream?) = backupJob("恢复完成：") {
        (open() ?: error("无法打开文件。")).use { c.backup.restore(it) }.also { reloadCompanion() }
    }

    /**
     * Like restore, it reloads the TA after the backup store finishes, since the current row may
     * have changed.
     */
    fun undoRestore() = backupJob("已撤销恢复：") { c.backup.undoRestore().also { reloadCompanion() } }

    /**
     * done is the success text prefix passed on to runBackupAndReport.
     */
    private fun backupJob(done: String, action: suspend () -> Any?) {
        // A request made while a job runs is dropped, not queued.
        if (backupBusy) return
        backupBusy = true
        // Launched on the app scope rather than viewModelScope, so leaving the settings screen
        // does not cancel a running backup.
        c.appScope.launch { runBackupAndReport(done, action) }
    }
}
