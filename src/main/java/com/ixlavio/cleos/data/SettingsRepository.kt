package com.ixlavio.cleos.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import com.ixlavio.cleos.ai.ReplyWhen
import com.ixlavio.cleos.ai.ToolGroup
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** JSON for the settings values stored as text (lists, maps, tuning, phone profiles). */
internal val settingsJson = Json { ignoreUnknownKeys = true }

internal fun encodeTuning(tuning: Map<String, Float>): String =
    settingsJson.encodeToString(MapSerializer(String.serializer(), Float.serializer()), tuning)

/** Tool groups are stored by name, so a renamed or removed group is dropped on reading. */
internal fun encodeTools(tools: Set<ToolGroup>): String =
    settingsJson.encodeToString(ListSerializer(String.serializer()), tools.map { it.name }.sorted())

internal fun encodeVoices(voices: Map<String, String>): String =
    settingsJson.encodeToString(MapSerializer(String.serializer(), String.serializer()), voices)

/**
 * App settings on DataStore Preferences, plus the current companion, conversation and group and
 * the to-do calendar mode.
 */
class SettingsRepository(context: Context) {
    private val store = preferencesStore(context.preferencesDataStoreFile("settings"))

    object Keys {
        val userName = stringPreferencesKey("user_name")
        val historySize = intPreferencesKey("history_size")
        val glassMode = stringPreferencesKey("glass_mode")
        val glassAutoTint = booleanPreferencesKey("glass_auto_tint")
        val wallpaper = stringPreferencesKey("wallpaper")
        val wallpaperDark = stringPreferencesKey("wallpaper_dark")
        val wallpaperHue = floatPreferencesKey("wallpaper_hue")
        val wallpaperChroma = floatPreferencesKey("wallpaper_chroma")
        val wallpaperTrough = floatPreferencesKey("wallpaper_trough")
        val wallpaperPeak = floatPreferencesKey("wallpaper_peak")
        val glassTuning = stringPreferencesKey("glass_tuning")
        val tools = stringPreferencesKey("tools")
        val photoLibrary = stringPreferencesKey("photo_library")
        val feedPhotoTas = stringPreferencesKey("feed_photo_tas")
        val weatherCity = stringPreferencesKey("weather_city")
        val userAvatar = stringPreferencesKey("user_avatar")
        val persistentIncomingAlerts = booleanPreferencesKey("persistent_incoming_alerts")
        val chatAvatars = booleanPreferencesKey("chat_avatars")
        val avatarEachMessage = booleanPreferencesKey("avatar_each_message")
        val chatTextSize = intPreferencesKey("chat_text_size")
        val myBubbleTheme = stringPreferencesKey("my_bubble_theme")
        val bubblePaddingX = intPreferencesKey("bubble_padding_x")
        val bubblePaddingY = intPreferencesKey("bubble_padding_y")
        val messageSpacing = intPreferencesKey("message_spacing")
        val bubblePresets = stringPreferencesKey("bubble_presets")
        val bubbleDecoration = stringPreferencesKey("bubble_decoration")
        val bubbleBackgrounds = stringPreferencesKey("bubble_backgrounds")
        val taBubbleThemes = stringPreferencesKey("ta_bubble_themes")
        val expandVoiceText = booleanPreferencesKey("expand_voice_text")
        val showThought = booleanPreferencesKey("show_thought")
        val showTokenUsage = booleanPreferencesKey("show_token_usage")
        val messageRichText = booleanPreferencesKey("message_rich_text")
        val messageColors = booleanPreferencesKey("message_colors")
        val patVerb = stringPreferencesKey("pat_verb")
        val patSuffix = stringPreferencesKey("pat_suffix")
        val patBuzz = booleanPreferencesKey("pat_buzz")
        val feedInterests = stringPreferencesKey("feed_interests")
        val feedRssUrl = stringPreferencesKey("feed_rss_url")
        val feedNewsSources = stringPreferencesKey("feed_news_sources")
        val feedCover = stringPreferencesKey("feed_cover")
        val feedBio = stringPreferencesKey("feed_bio")
        val myBubble = stringPreferencesKey("my_bubble")
        val notificationsAsked = booleanPreferencesKey("notifications_asked")
        val letterReply = stringPreferencesKey("letter_reply")
        val letterEveryDays = intPreferencesKey("letter_every_days")
        val defaultEnvelopeTheme = stringPreferencesKey("default_envelope_theme")
        val customEnvelopeThemes = stringPreferencesKey("custom_envelope_themes")
        val aiEnvelopeChoice = booleanPreferencesKey("ai_envelope_choice")
        val voiceBaseUrl = stringPreferencesKey("voice_base_url")
        val voiceModel = stringPreferencesKey("voice_model")
        val speechEngine = stringPreferencesKey("speech_engine")
        val speechVoices = stringPreferencesKey("speech_voices")
        val minimaxGlobal = booleanPreferencesKey("minimax_global")
        val speechBaseUrl = stringPreferencesKey("speech_base_url")
        val speechModel = stringPreferencesKey("speech_model")
        val speechVoice = stringPreferencesKey("speech_voice")
        val elevenVoice = stringPreferencesKey("eleven_voice")
        val elevenModel = stringPreferencesKey("eleven_model")
        val earVoice = stringPreferencesKey("ear_voice")
        val taPhones = stringPreferencesKey("ta_phones")
        val userLikedSongs = stringPreferencesKey("user_liked_songs")
        val userUnlikedSongKeys = stringPreferencesKey("user_unliked_song_keys")
        val recentTogetherSongs = stringPreferencesKey("recent_together_songs")
        val companionControl = stringPreferencesKey("companion_control")
        val currentCompanion = longPreferencesKey("current_companion")
        val currentConversation = stringPreferencesKey("current_conversation")
        val currentGroup = longPreferencesKey("current_group")
    }

    val todoCalendarKey = booleanPreferencesKey("todo_calendar")

    /** The single-TA settings of the versions before the roster. */
    private object LegacyKeys {
        val name = stringPreferencesKey("name")
        val persona = stringPreferencesKey("persona")
        val baseUrl = stringPreferencesKey("base_url")
        val model = stringPreferencesKey("model")
        val avatar = stringPreferencesKey("avatar")
        val avatarEmoji = stringPreferencesKey("avatar_emoji")
        val knownSince = longPreferencesKey("known_since")
    }

    val settings: Flow<AppSettings> = SettingsFlow(store.data, this)

    suspend fun current(): AppSettings = settings.first()

    suspend fun update(transform: (AppSettings) -> AppSettings) {
        store.edit(SettingsUpdateEdit(transform, this))
    }

    /** A value that fails to decode falls back to its default. */
    private fun <T> decode(raw: String?, serializer: DeserializationStrategy<T>, default: T): T =
        raw?.let { runCatching { settingsJson.decodeFromString(serializer, it) }.getOrNull() } ?: default

    fun toSettings(prefs: Preferences): AppSettings {
        val d = AppSettings()
        return AppSettings(
            userName = prefs[Keys.userName] ?: d.userName,
            historySize = prefs[Keys.historySize] ?: d.historySize,
            glassMode = GlassMode.entries.firstOrNull { it.name == prefs[Keys.glassMode] } ?: d.glassMode,
            glassAutoTint = prefs[Keys.glassAutoTint] ?: d.glassAutoTint,
            wallpaper = prefs[Keys.wallpaper],
            wallpaperDark = prefs[Keys.wallpaperDark]?.toBooleanStrictOrNull(),
            wallpaperHue = prefs[Keys.wallpaperHue],
            wallpaperChroma = prefs[Keys.wallpaperChroma],
            wallpaperTrough = prefs[Keys.wallpaperTrough],
            wallpaperPeak = prefs[Keys.wallpaperPeak],
            glassTuning = decode(prefs[Keys.glassTuning], MapSerializer(String.serializer(), Float.serializer()), d.glassTuning),
            tools = prefs[Keys.tools]?.let { raw ->
                decode(raw, ListSerializer(String.serializer()), null)
                    ?.mapNotNull { name -> ToolGroup.entries.firstOrNull { it.name == name } }?.toSet()
            } ?: d.tools,
            photoLibrary = prefs[Keys.photoLibrary]?.let { PhotoLibrary.decode(it) } ?: d.photoLibrary,
            feedPhotoTas = decode(prefs[Keys.feedPhotoTas], ListSerializer(Long.serializer()), d.feedPhotoTas),
            weatherCity = prefs[Keys.weatherCity] ?: d.weatherCity,
            userAvatar = prefs[Keys.userAvatar],
            persistentIncomingAlerts = prefs[Keys.persistentIncomingAlerts] ?: d.persistentIncomingAlerts,
            chatAvatars = prefs[Keys.chatAvatars] ?: d.chatAvatars,
            avatarEachMessage = prefs[Keys.avatarEachMessage] ?: d.avatarEachMessage,
            chatTextSize = prefs[Keys.chatTextSize] ?: d.chatTextSize,
            myBubbleTheme = prefs[Keys.myBubbleTheme] ?: d.myBubbleTheme,
            bubblePaddingX = prefs[Keys.bubblePaddingX] ?: d.bubblePaddingX,
            bubblePaddingY = prefs[Keys.bubblePaddingY] ?: d.bubblePaddingY,
            messageSpacing = prefs[Keys.messageSpacing] ?: d.messageSpacing,
            bubblePresets = decode(prefs[Keys.bubblePresets], ListSerializer(BubblePreset.serializer()), d.bubblePresets),
            bubbleDecoration = decode(prefs[Keys.bubbleDecoration], BubbleDecoration.serializer(), d.bubbleDecoration),
            bubbleBackgrounds = decode(prefs[Keys.bubbleBackgrounds], MapSerializer(String.serializer(), BubbleBackground.serializer()), d.bubbleBackgrounds),
            taBubbleThemes = decode(prefs[Keys.taBubbleThemes], MapSerializer(String.serializer(), String.serializer()), d.taBubbleThemes),
            expandVoiceText = prefs[Keys.expandVoiceText] ?: d.expandVoiceText,
            showThought = prefs[Keys.showThought] ?: d.showThought,
            showTokenUsage = prefs[Keys.showTokenUsage] ?: d.showTokenUsage,
            messageRichText = prefs[Keys.messageRichText] ?: d.messageRichText,
            messageColors = prefs[Keys.messageColors] ?: d.messageColors,
            patVerb = prefs[Keys.patVerb] ?: d.patVerb,
            patSuffix = prefs[Keys.patSuffix] ?: d.patSuffix,
            patBuzz = prefs[Keys.patBuzz] ?: d.patBuzz,
            feedInterests = prefs[Keys.feedInterests] ?: d.feedInterests,
            feedRssUrl = prefs[Keys.feedRssUrl] ?: d.feedRssUrl,
            feedNewsSources = prefs[Keys.feedNewsSources] ?: d.feedNewsSources,
            feedCover = prefs[Keys.feedCover],
            feedBio = prefs[Keys.feedBio] ?: d.feedBio,
            myBubble = prefs[Keys.myBubble],
            notificationsAsked = prefs[Keys.notificationsAsked] ?: d.notificationsAsked,
            letterReply = prefs[Keys.letterReply]?.let { ReplyWhen.of(it) } ?: d.letterReply,
            letterEveryDays = prefs[Keys.letterEveryDays] ?: d.letterEveryDays,
            defaultEnvelopeTheme = prefs[Keys.defaultEnvelopeTheme] ?: d.defaultEnvelopeTheme,
            customEnvelopeThemes = decode(prefs[Keys.customEnvelopeThemes], ListSerializer(EnvelopeSnapshot.serializer()), d.customEnvelopeThemes),
            aiEnvelopeChoice = prefs[Keys.aiEnvelopeChoice] ?: d.aiEnvelopeChoice,
            voiceBaseUrl = prefs[Keys.voiceBaseUrl] ?: d.voiceBaseUrl,
            voiceModel = prefs[Keys.voiceModel] ?: d.voiceModel,
            speechEngine = prefs[Keys.speechEngine] ?: d.speechEngine,
            speechVoices = decode(prefs[Keys.speechVoices], MapSerializer(String.serializer(), String.serializer()), d.speechVoices),
            minimaxGlobal = prefs[Keys.minimaxGlobal] ?: d.minimaxGlobal,
            speechBaseUrl = prefs[Keys.speechBaseUrl] ?: d.speechBaseUrl,
            speechModel = prefs[Keys.speechModel] ?: d.speechModel,
            speechVoice = prefs[Keys.speechVoice] ?: d.speechVoice,
            elevenVoice = prefs[Keys.elevenVoice] ?: d.elevenVoice,
            elevenModel = prefs[Keys.elevenModel] ?: d.elevenModel,
            earVoice = prefs[Keys.earVoice] ?: d.earVoice,
            taPhones = decode(prefs[Keys.taPhones], MapSerializer(String.serializer(), TaPhoneProfile.serializer()), d.taPhones),
            userLikedSongs = decode(prefs[Keys.userLikedSongs], ListSerializer(LikedSong.serializer()), d.userLikedSongs),
            userUnlikedSongKeys = decode(prefs[Keys.userUnlikedSongKeys], ListSerializer(String.serializer()), null)?.toSet() ?: d.userUnlikedSongKeys,
            recentTogetherSongs = decode(prefs[Keys.recentTogetherSongs], ListSerializer(LikedSong.serializer()), d.recentTogetherSongs),
            companionControl = decode(prefs[Keys.companionControl], CompanionControlConfig.serializer(), d.companionControl),
        )
    }

    val currentCompanion: Flow<Long?> = flow { store.data.collect(CurrentCompanionCollector(this)) }

    suspend fun setCurrentCompanion(id: Long) {
        store.edit { it.setCurrentCompanion(id) }
    }

    val currentConversation: Flow<Long?> = store.data.map { it[Keys.currentConversation]?.toLongOrNull() }

    suspend fun setCurrentConversation(id: Long?) {
        store.edit { it.setCurrentConversation(id) }
    }

    val currentGroup: Flow<Long?> = store.data.map { it[Keys.currentGroup] }

    suspend fun setCurrentGroup(id: Long?) {
        store.edit { it.setCurrentGroup(id) }
    }

    val todoCalendar: Flow<Boolean> = SettingsRepositoryTodoCalendarFlow(store.data, this)

    suspend fun setTodoCalendar(on: Boolean) {
        store.edit { it[todoCalendarKey] = on }
    }

    suspend fun setPersistentIncomingAlerts(on: Boolean) {
        store.edit { it[Keys.persistentIncomingAlerts] = on }
    }

    /** The single TA of the old settings, to seed the first companion; unset fields give the DeepSeek preset. */
    suspend fun legacyTa(): LegacyTa = store.data.first().let {
        LegacyTa(
            name = it[LegacyKeys.name] ?: "",
            persona = it[LegacyKeys.persona] ?: "",
            baseUrl = it[LegacyKeys.baseUrl] ?: ApiPresets.deepSeek.baseUrl,
            model = it[LegacyKeys.model] ?: ApiPresets.deepSeek.defaultModel,
            avatar = it[LegacyKeys.avatar],
            avatarEmoji = it[LegacyKeys.avatarEmoji],
            knownSince = it[LegacyKeys.knownSince],
        )
    }
}
