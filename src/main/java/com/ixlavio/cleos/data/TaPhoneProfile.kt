package com.ixlavio.cleos.data

import com.ixlavio.cleos.ai.ChatVibePreset
import kotlinx.serialization.Serializable

// Serializable profile of the phone's wallpaper, access, battery, listening, weather, mood and
// home-screen settings.
@Serializable
data class TaPhoneProfile(
    val wallpaper: String? = null,
    val signature: String = "",
    val lockScreenEnabled: Boolean = true,
    val themeIndex: Int = 0,
    val dismissedNotifications: Map<String, Long> = emptyMap(),
    val notificationsClearedAt: Long = 0L,
    val accessControlEnabled: Boolean = true,
    val accessStatus: PhoneAccessStatus = PhoneAccessStatus.Unshared,
    val passcode: String? = null,
    val passcodeVerified: Boolean = false,
    val passcodeVerifiedAt: Long = 0L,
    val accessReason: String = "",
    val accessUpdatedAt: Long = 0L,
    val batteryAnchorLevel: Int = 82,
    val batteryAnchorAt: Long = 0L,
    val batteryCharging: Boolean = false,
    val userPhoneAccessAllowed: Boolean = true,
    val knownUserPhonePasscode: String? = null,
    val userPhoneUnlockedAt: Long = 0L,
    val ownedTodoIds: Set<Long> = emptySet(),
    val ownedStickerIds: Set<Long> = emptySet(),
    val albumPhotos: List<MyPhoneAlbumPhoto> = emptyList(),
    val listenTogetherSeconds: Long = 0L,
    val listenTogetherActive: Boolean = false,
    val allowTaInviteListenTogether: Boolean = true,
    val listenTogetherTheme: String = "current",
    val listenTogetherUserFrame: String = "none",
    val listenTogetherTaFrame: String = "none",
    val listenCustomBackground: String? = null,
    val likedSongs: List<LikedSong> = emptyList(),
    val weatherCity: String = "龙岗区",
    val weatherCondition: String = "cloudy",
    val weatherTempC: Int = 20,
    val weatherLowC: Int = 18,
    val weatherHighC: Int = 24,
    val weatherTomorrowTip: String = "预计明天有小雨",
    val weatherRefreshMinutes: Int = 120,
    val weatherUpdatedAt: Long = 0L,
    val weatherForecast: List<PhoneWeatherDay> = emptyList(),
    val homeCardOrder: List<String> = emptyList(),
    val homeAppOrder: List<String> = emptyList(),
    val viewedAppCounts: Map<String, Int> = emptyMap(),
    // Vision model config: on/off switch, API base url and model name.
    val visionModelOn: Boolean = false,
    val visionApiBaseUrl: String = "",
    val visionApiModel: String = "",
    // TA's own identity, mood and private notes.
    val selfIdentity: String = "",
    val moodState: String = "",
    val moodUpdatedAt: Long = 0L,
    val privateThoughts: List<PrivateThought> = emptyList(),
    val worldNotes: List<WorldWishNote> = emptyList(),
    /** Chat style preset id. */
    val chatVibePreset: String = ChatVibePreset.LIVELY.id,
    /** Smart tool routing on/off. */
    val smartToolRouting: Boolean = true,
    /** Latest recorded phone activity and when it happened. */
    val lastBatteryActivity: String = "",
    val lastBatteryActivityAt: Long = 0L,
    /** Cards TA keeps pinned. */
    val pinnedCards: List<PinnedCard> = emptyList(),
)
