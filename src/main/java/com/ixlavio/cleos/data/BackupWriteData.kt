/*
 * Builds a single BackupFile snapshot from the app settings and lead companion handed in, the
 * companion list, and every table read through service.db. The one suspending invoke call does all
 * the work. It reads the chat versions first, then fills the settings block, then reads each table
 * in argument order. Focus sessions are passed through FocusTimer.forBackup together with the
 * current clock readings and boot count before they are stored.
 */
package com.ixlavio.cleos.data

import android.os.SystemClock
import android.provider.Settings

import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.focus.FocusTimer

import kotlinx.coroutines.flow.first

/**
 * Gathers the app settings and every backed-up table into a [BackupFile].
 */
internal class BackupWriteData(
    private val includeVersions: Boolean,
    private val service: BackupService,
    private val lead: CompanionEntity?,
    private val appSettings: AppSettings,
    private val companions: List<CompanionEntity>,
) {

    /**
     * Suspends because the DAO reads and the first() call on the currentGroup flow suspend.
     * currentGroup is taken from service.settings, not from appSettings, and only its first
     * emitted value is saved. Each table is read once, in the order its argument appears.
     */
    suspend operator fun invoke(): BackupFile {
        // The list is read once and reused, so the version number and the chatVersions field
        // always agree. For example, with includeVersions true but no saved versions, the list is
        // empty, so the version is 35 and chatVersions is empty. With includeVersions false, both
        // outcomes are the same without querying the table.
        val chatVersions = if (includeVersions) service.db.chatVersions().allVersions() else emptyList()
        // When lead is null, the lead name and persona become "", the avatar fields and knownSince
        // become null, and baseUrl and model fall back to the ApiPresets.deepSeek values.
        // feedPhotoTas is sorted, so the same set always writes in the same order. worldArticles
        // keeps only rows whose space is "outside". chatVersionMessages is queried whenever
        // includeVersions is true, even if chatVersions came back empty.
        return BackupFile(
            format = BackupFile.FORMAT,
            // Format 36 when there are chat versions to carry, else 35.
            version = if (chatVersions.isNotEmpty()) BackupFile.VERSION else 35,
            exportedAt = System.currentTimeMillis(),
            settings = BackupSettings(
                // The lead companion's fields plus the app-wide settings.
                lead = lead?.name ?: "", userName = appSettings.userName, persona = lead?.persona ?: "",
                photoLibrary = appSettings.photoLibrary.name,
                feedInterests = appSettings.feedInterests, feedRssUrl = appSettings.feedRssUrl,
                feedNewsSources = appSettings.feedNewsSources, feedCover = appSettings.feedCover,
                feedBio = appSettings.feedBio, feedPhotoTas = appSettings.feedPhotoTas.sorted(),
                currentGroup = service.settings.currentGroup.first(),
                weatherCity = appSettings.weatherCity,
                baseUrl = lead?.apiBaseUrl ?: ApiPresets.deepSeek.baseUrl,
                model = lead?.apiModel ?: ApiPresets.deepSeek.defaultModel,
                historySize = appSettings.historySize, wallpaper = appSettings.wallpaper,
                glassMode = appSettings.glassMode.name, glassAutoTint = appSettings.glassAutoTint,
                // The wallpaper palette.
                wallpaperDark = appSettings.wallpaperDark,
                wallpaperHue = appSettings.wallpaperHue,
                wallpaperChroma = appSettings.wallpaperChroma,
                wallpaperTrough = appSettings.wallpaperTrough,
                wallpaperPeak = appSettings.wallpaperPeak,
                // Per-part glass tuning; left out when nothing is tuned.
                glassTuning = appSettings.glassTuning.takeIf { it.isNotEmpty() }?.let { encodeTuning(it) },
                tools = encodeTools(appSettings.tools),
                userAvatar = appSettings.userAvatar,
                avatar = lead?.avatar, avatarEmoji = lead?.avatarEmoji, chatAvatars = appSettings.chatAvatars,
                avatarEachMessage = appSettings.avatarEachMessage,
                myBubble = appSettings.myBubble,
                myBubbleTheme = appSettings.myBubbleTheme, bubblePaddingX = appSettings.bubblePaddingX,
                bubblePaddingY = appSettings.bubblePaddingY,
                messageSpacing = appSettings.messageSpacing,
                bubblePresets = appSettings.bubblePresets,
                bubbleDecoration = appSettings.bubbleDecoration,
                bubbleBackgrounds = appSettings.bubbleBackgrounds,
                taBubbleThemes = appSettings.taBubbleThemes,
                knownSince = lead?.knownSince,
                letterReplyEvery = appSettings.letterReply.key,
                letterEveryDays = appSettings.letterEveryDays,
                defaultEnvelopeTheme = appSettings.defaultEnvelopeTheme,
                customEnvelopeThemes = appSettings.customEnvelopeThemes,
                aiEnvelopeChoice = appSettings.aiEnvelopeChoice,
                // Voice and speech settings.
                voiceBaseUrl = appSettings.voiceBaseUrl, voiceModel = appSettings.voiceModel,
                speechEngine = appSettings.speechEngine,
                speechVoices = appSettings.speechVoices,
                minimaxGlobal = appSettings.minimaxGlobal,
                speechBaseUrl = appSettings.speechBaseUrl, speechModel = appSettings.speechModel,
                speechVoice = appSettings.speechVoice,
                elevenVoice = appSettings.elevenVoice, elevenModel = appSettings.elevenModel,
                earVoice = appSettings.earVoice,
                expandVoiceText = appSettings.expandVoiceText,
                showThought = appSettings.showThought,
                showTokenUsage = appSettings.showTokenUsage,
                messageRichText = appSettings.messageRichText,
                messageColors = appSettings.messageColors,
            ),
            conversations = service.db.conversations().all(),
            messages = service.db.messages().all(),
            diary = service.db.diary().all(),
            todos = service.db.todos().all(),
            // Focus sessions, each frozen at this moment by FocusTimer.forBackup.
            focusSessions = service.db.focus().all().map {
                // The lambda runs once per session, so elapsedRealtime, the boot count and
                // currentTimeMillis are read again for every session rather than once for the
                // whole backup. The boot count is -1 when Settings.Global has no BOOT_COUNT value.
                // FocusTimer.forBackup gets all three readings alongside the stored row.
                FocusTimer.forBackup(
                    it,
                    elapsed = SystemClock.elapsedRealtime(),
                    boot = Settings.Global.getInt(
                        service.resolver,
                        Settings.Global.BOOT_COUNT, -1),
                    wall = System.currentTimeMillis(),
                )
            },
            companions = companions,
            letters = service.db.letters().all(),
            letterDispatches = service.db.letterDispatches().all(),
            memories = service.db.memories().all(),
            memoryChanges = service.db.memoryChanges().all(),
            memoryBlocks = service.db.memoryChanges().allBlocks(),
            stickers = service.db.stickers().all(),
            favorites = service.db.favorites().all(),
            lore = service.db.lore().all(),
            feedPosts = service.db.feed().all(),
            groups = service.db.groups().allGroups(),
            groupMembers = service.db.groups().allMembers(),
            groupTurns = service.db.groups().allTurns(),
            groupMessages = service.db.groups().allMessages(),
            groupMemories = service.db.groups().allMemories(),
            worldArticles = service.db.world().allArticles().filter { it.space == "outside" },
            worldAlbumPhotos = service.db.worldAlbum().allPhotos(),
            // Saved chat versions and their messages, only when includeVersions is set.
            chatVersions = chatVersions,
            chatVersionMessages = if (includeVersions) service.db.chatVersions().allMessages() else emptyList(),
        )
    }
}
