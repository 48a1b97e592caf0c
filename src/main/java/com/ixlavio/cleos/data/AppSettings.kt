package com.ixlavio.cleos.data

import com.ixlavio.cleos.ai.ReplyWhen
import com.ixlavio.cleos.ai.ToolGroup

/**
 * App-wide settings as [SettingsRepository] reads them; [SettingsUpdateEdit] writes every field
 * but the last two back.
 */
data class AppSettings(
    val userName: String = "",
    val historySize: Int = 30,
    val glassMode: GlassMode = GlassMode.Auto,
    val glassAutoTint: Boolean = true,
    /** Global wallpaper file in the image store; null = none. */
    val wallpaper: String? = null,
    val wallpaperDark: Boolean? = null,
    val wallpaperHue: Float? = null,
    val wallpaperChroma: Float? = null,
    val wallpaperTrough: Float? = null,
    val wallpaperPeak: Float? = null,
    /** Per-part glass tuning; empty = untuned. */
    val glassTuning: Map<String, Float> = emptyMap(),
    /** Tool groups the TA may use; the phone-status groups wait for the user's consent. */
    val tools: Set<ToolGroup> = ToolGroup.entries.toSet() -
        setOf(ToolGroup.PhoneBattery, ToolGroup.PhoneUsage, ToolGroup.PhoneAppUsage),
    val photoLibrary: PhotoLibrary = PhotoLibrary.Web,
    /** TAs that may post photos to the feed. */
    val feedPhotoTas: List<Long> = emptyList(),
    val weatherCity: String = "",
    val userAvatar: String? = null,
    val persistentIncomingAlerts: Boolean = false,
    val chatAvatars: Boolean = true,
    val avatarEachMessage: Boolean = false,
    val chatTextSize: Int = 15,
    val myBubbleTheme: String = "",
    val bubblePaddingX: Int = 12,
    val bubblePaddingY: Int = 8,
    val messageSpacing: Int = BubbleSpacing.DEFAULT,
    val bubblePresets: List<BubblePreset> = emptyList(),
    val bubbleDecoration: BubbleDecoration = BubbleDecoration(),
    val bubbleBackgrounds: Map<String, BubbleBackground> = emptyMap(),
    val taBubbleThemes: Map<String, String> = emptyMap(),
    val expandVoiceText: Boolean = false,
    val showThought: Boolean = true,
    val showTokenUsage: Boolean = false,
    val messageRichText: Boolean = true,
    val messageColors: Boolean = true,
    val patVerb: String = "拍了拍",
    val patSuffix: String = "",
    val patBuzz: Boolean = true,
    val feedInterests: String = "",
    val feedRssUrl: String = "",
    val feedNewsSources: String = "",
    val feedCover: String? = null,
    val feedBio: String = "",
    val myBubble: String? = null,
    val notificationsAsked: Boolean = false,
    val letterReply: ReplyWhen = ReplyWhen.Day,
    val letterEveryDays: Int = 0,
    val defaultEnvelopeTheme: String = "ink-white",
    val customEnvelopeThemes: List<EnvelopeSnapshot> = emptyList(),
    val aiEnvelopeChoice: Boolean = false,
    /** Speech-to-text endpoint for voice input. */
    val voiceBaseUrl: String = "",
    val voiceModel: String = "",
    /** Key of the [com.ixlavio.cleos.ai.VoiceService] that speaks; empty = none. */
    val speechEngine: String = "",
    /** Shared voice per service key. */
    val speechVoices: Map<String, String> = emptyMap(),
    val minimaxGlobal: Boolean = false,
    val speechBaseUrl: String = "",
    val speechModel: String = "",
    val speechVoice: String = "",
    val elevenVoice: String = "",
    val elevenModel: String = "",
    val earVoice: String = "",
    /** Phone profile per TA id as a string; "-1" is the user's own phone. */
    val taPhones: Map<String, TaPhoneProfile> = emptyMap(),
    val userLikedSongs: List<LikedSong> = emptyList(),
    val userUnlikedSongKeys: Set<String> = emptySet(),
    val recentTogetherSongs: List<LikedSong> = emptyList(),
    val companionControl: CompanionControlConfig = CompanionControlConfig(),
    /** Marks a voice message read once it was played. */
    val cleoVoiceTrackRead: Boolean = true,
    /** "savePlayed" or "markAll". */
    val voiceReadPolicy: String = "savePlayed",
)
