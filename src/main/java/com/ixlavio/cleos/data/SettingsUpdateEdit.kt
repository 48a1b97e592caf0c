/*
 * Applies a settings change to a DataStore preferences snapshot. It decodes the current values
 * into an AppSettings through the repository, runs them through the given transform, and writes
 * every field of the result back under the repository's keys. The class is itself a suspend
 * function over MutablePreferences, so an instance can be passed wherever a preferences edit block
 * is expected. Nullable fields are stored when set and removed when null. Structured fields are
 * JSON-encoded with settingsJson, and several values are clamped, trimmed or normalized before
 * storage. Four speech MCP string keys are removed on every write.
 */
package com.ixlavio.cleos.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * The transform gets settings decoded from the very prefs being edited, so it works from the
 * stored values seen inside the edit, and its result is written back into that same object.
 */
class SettingsUpdateEdit(
    private val transform: (AppSettings) -> AppSettings,
    private val repository: SettingsRepository,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // Only keys written or removed below are touched. Any other entry already in prefs stays
        // as it was.
        val next = transform(repository.toSettings(prefs))
        prefs[SettingsRepository.Keys.userName] = next.userName
        prefs[SettingsRepository.Keys.historySize] = next.historySize
        prefs[SettingsRepository.Keys.glassMode] = next.glassMode.name
        prefs[SettingsRepository.Keys.glassAutoTint] = next.glassAutoTint
        // The let block yields Unit, never null, so the remove on the right of ?: runs only when
        // the value itself is null. The key is then absent instead of holding a placeholder. The
        // same pattern repeats for each nullable field below.
        next.wallpaper?.let {
            prefs[SettingsRepository.Keys.wallpaper] = it
        } ?: prefs.remove(SettingsRepository.Keys.wallpaper)
        next.wallpaperDark?.let {
            // wallpaperDark is stored in its toString form, unlike the neighbouring wallpaper
            // values, which are stored as they are.
            prefs[SettingsRepository.Keys.wallpaperDark] = it.toString()
        } ?: prefs.remove(SettingsRepository.Keys.wallpaperDark)
        next.wallpaperHue?.let {
            prefs[SettingsRepository.Keys.wallpaperHue] = it
        } ?: prefs.remove(SettingsRepository.Keys.wallpaperHue)
        next.wallpaperChroma?.let {
            prefs[SettingsRepository.Keys.wallpaperChroma] = it
        } ?: prefs.remove(SettingsRepository.Keys.wallpaperChroma)
        next.wallpaperTrough?.let {
            prefs[SettingsRepository.Keys.wallpaperTrough] = it
        } ?: prefs.remove(SettingsRepository.Keys.wallpaperTrough)
        next.wallpaperPeak?.let {
            prefs[SettingsRepository.Keys.wallpaperPeak] = it
        } ?: prefs.remove(SettingsRepository.Keys.wallpaperPeak)
        // An empty tuning map removes the key instead of storing an encoded empty map.
        if (next.glassTuning.isNotEmpty()) {
            prefs[SettingsRepository.Keys.glassTuning] = encodeTuning(next.glassTuning)
        } else {
            prefs.remove(SettingsRepository.Keys.glassTuning)
        }
        prefs[SettingsRepository.Keys.tools] = encodeTools(next.tools)
        prefs[SettingsRepository.Keys.photoLibrary] = next.photoLibrary.name
        // Non-positive entries are dropped and the rest sorted ascending before JSON encoding. For
        // example, [30, 0, -5, 10] is stored as [10,30].
        val photoTasSorted = next.feedPhotoTas.filter { it > 0 }.sorted()
        prefs[SettingsRepository.Keys.feedPhotoTas] =
            settingsJson.encodeToString(
                ListSerializer(Long.serializer()),
                photoTasSorted,
            )
        prefs[SettingsRepository.Keys.weatherCity] = next.weatherCity
        next.userAvatar?.let {
            prefs[SettingsRepository.Keys.userAvatar] = it
        } ?: prefs.remove(SettingsRepository.Keys.userAvatar)
        prefs[SettingsRepository.Keys.persistentIncomingAlerts] =
            next.persistentIncomingAlerts
        prefs[SettingsRepository.Keys.chatAvatars] = next.chatAvatars
        prefs[SettingsRepository.Keys.avatarEachMessage] = next.avatarEachMessage
        prefs[SettingsRepository.Keys.chatTextSize] = next.chatTextSize
        prefs[SettingsRepository.Keys.myBubbleTheme] = next.myBubbleTheme
        // Padding is clamped before storage: horizontal to 6..24 and vertical to 4..16. For
        // example, a horizontal value of 30 is stored as 24, and a vertical value of 1 as 4.
        prefs[SettingsRepository.Keys.bubblePaddingX] =
            next.bubblePaddingX.coerceIn(6, 24)
        prefs[SettingsRepository.Keys.bubblePaddingY] =
            next.bubblePaddingY.coerceIn(4, 16)
        prefs[SettingsRepository.Keys.messageSpacing] =
            BubbleSpacing.normalized(next.messageSpacing)
        // Presets are deduplicated by id, keeping the first occurrence, then capped at 50, then
        // each is normalized. Because distinctBy runs before take, duplicates never use up any of
        // the 50 slots.
        prefs[SettingsRepository.Keys.bubblePresets] =
            settingsJson.encodeToString(
                ListSerializer(BubblePreset.serializer()),
                next.bubblePresets
                    .distinctBy { it.id }
                    .take(50)
                    .map { it.normalized() },
            )
        prefs[SettingsRepository.Keys.bubbleDecoration] =
            settingsJson.encodeToString(
                BubbleDecoration.serializer(),
                next.bubbleDecoration.normalized(),
            )
        // Map keys are kept as they are. Only each background value is normalized before the map
        // is encoded.
        prefs[SettingsRepository.Keys.bubbleBackgrounds] =
            settingsJson.encodeToString(
                MapSerializer(String.serializer(), BubbleBackground.serializer()),
                next.bubbleBackgrounds.mapValues { it.value.normalized() },
            )
        prefs[SettingsRepository.Keys.taBubbleThemes] = encodeVoices(next.taBubbleThemes)
        prefs[SettingsRepository.Keys.expandVoiceText] = next.expandVoiceText
        prefs[SettingsRepository.Keys.showThought] = next.showThought
        prefs[SettingsRepository.Keys.showTokenUsage] = next.showTokenUsage
        prefs[SettingsRepository.Keys.messageRichText] = next.messageRichText
        prefs[SettingsRepository.Keys.messageColors] = next.messageColors
        prefs[SettingsRepository.Keys.patVerb] = next.patVerb
        prefs[SettingsRepository.Keys.patSuffix] = next.patSuffix
        prefs[SettingsRepository.Keys.patBuzz] = next.patBuzz
        // take(n) keeps at most the first n characters and leaves shorter strings untouched. A
        // 350-character interests string is stored as its first 300 characters. The RSS URL is
        // capped at 2000 and the news sources at 200.
        prefs[SettingsRepository.Keys.feedInterests] =
            next.feedInterests.take(300)
        prefs[SettingsRepository.Keys.feedRssUrl] =
            next.feedRssUrl.take(2000)
        prefs[SettingsRepository.Keys.feedNewsSources] =
            next.feedNewsSources.take(200)
        next.feedCover?.let {
            prefs[SettingsRepository.Keys.feedCover] = it
        } ?: prefs.remove(SettingsRepository.Keys.feedCover)
        // The bio is capped at 120 characters.
        prefs[SettingsRepository.Keys.feedBio] =
            next.feedBio.take(120)
        next.myBubble?.let {
            prefs[SettingsRepository.Keys.myBubble] = it
        } ?: prefs.remove(SettingsRepository.Keys.myBubble)
        prefs[SettingsRepository.Keys.notificationsAsked] =
            next.notificationsAsked
        // letterReply is stored by its key property rather than by its name, unlike glassMode and
        // photoLibrary.
        prefs[SettingsRepository.Keys.letterReply] = next.letterReply.key
        prefs[SettingsRepository.Keys.letterEveryDays] = next.letterEveryDays
        prefs[SettingsRepository.Keys.defaultEnvelopeTheme] =
            next.defaultEnvelopeTheme.take(100)
        // Only the result of EnvelopeThemes.custom over the stored list is encoded, not the raw
        // list.
        prefs[SettingsRepository.Keys.customEnvelopeThemes] =
            settingsJson.encodeToString(
                ListSerializer(EnvelopeSnapshot.serializer()),
                EnvelopeThemes.custom(next.customEnvelopeThemes),
            )
        prefs[SettingsRepository.Keys.aiEnvelopeChoice] = next.aiEnvelopeChoice
        prefs[SettingsRepository.Keys.voiceBaseUrl] = next.voiceBaseUrl
        prefs[SettingsRepository.Keys.voiceModel] = next.voiceModel
        prefs[SettingsRepository.Keys.speechEngine] = next.speechEngine
        prefs[SettingsRepository.Keys.speechVoices] =
            encodeVoices(next.speechVoices)
        prefs[SettingsRepository.Keys.minimaxGlobal] = next.minimaxGlobal
        prefs[SettingsRepository.Keys.speechBaseUrl] = next.speechBaseUrl
        prefs[SettingsRepository.Keys.speechModel] = next.speechModel
        prefs[SettingsRepository.Keys.speechVoice] = next.speechVoice
        prefs[SettingsRepository.Keys.elevenVoice] = next.elevenVoice
        prefs[SettingsRepository.Keys.elevenModel] = next.elevenModel
        prefs[SettingsRepository.Keys.earVoice] = next.earVoice
        // Profile keys are preserved and each value is normalized, as with the bubble backgrounds.
        prefs[SettingsRepository.Keys.taPhones] =
            settingsJson.encodeToString(
                MapSerializer(String.serializer(), TaPhoneProfile.serializer()),
                next.taPhones.mapValues { it.value.normalized() },
            )
        // Liked songs pass through MusicLikes.normalize with no length cap, while unliked keys are
        // capped at the first 500.
        prefs[SettingsRepository.Keys.userLikedSongs] =
            settingsJson.encodeToString(
                ListSerializer(LikedSong.serializer()),
                MusicLikes.normalize(next.userLikedSongs),
            )
        prefs[SettingsRepository.Keys.userUnlikedSongKeys] =
            settingsJson.encodeToString(
                ListSerializer(String.serializer()),
                next.userUnlikedSongKeys.take(500),
            )
        // The cap is applied after normalization, so at most 120 normalized songs are stored
        // however many the input held.
        prefs[SettingsRepository.Keys.recentTogetherSongs] =
            settingsJson.encodeToString(
                ListSerializer(LikedSong.serializer()),
                MusicLikes.normalize(next.recentTogetherSongs).take(120),
            )
        // This is the last field written. The speech MCP keys are removed only after all fields
        // are stored, in the same edit.
        prefs[SettingsRepository.Keys.companionControl] =
            settingsJson.encodeToString(
                CompanionControlConfig.serializer(),
                next.companionControl.normalized(),
            )
        // Clear the speech MCP string entries.
        listOf(
            "speech_mcp_server",
            "speech_mcp_tool",
            "speech_mcp_text_param",
            "speech_mcp_args",
        ).forEach { prefs.remove(stringPreferencesKey(it)) }
    }
}
