package com.ixlavio.cleos.data

import com.ixlavio.cleos.ai.ChatVibePreset
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so stored data that lacks a field still decodes. The missing field
 * takes its default.
 */
@Serializable
data class TaPhoneProfile(
    val wallpaper: String = "",
    val signature: String = "",
    val themeIndex: Int = 0,
    val dismissedNotifications: Map<String, Long> = emptyMap(),
    val notificationsClearedAt: Long = 0L,
    val accessControlEnabled: Boolean = false,
    val accessStatus: PhoneAccessStatus = PhoneAccessStatus.Granted,
    val passcode: String? = null,
    val passcodeVerified: Boolean = false,
    val passcodeVerifiedAt: Long = 0L,
    val accessReason: String = "",
    val accessUpdatedAt: Long = 0L,
    val batteryAnchorLevel: Int = 82,
    val batteryAnchorAt: Long = 0L,
    val batteryCharging: Boolean = false,
    val userPhoneAccessAllowed: Boolean = false,
    val knownUserPhonePasscode: String? = null,
    val userPhoneUnlockedAt: Long = 0L,
    val ownedTodoIds: Set<Long> = emptySet(),
    val ownedStickerIds: Set<Long> = emptySet(),
    val albumPhotos: List<MyPhoneAlbumPhoto> = emptyList(),
    val listenTogetherSeconds: Long = 0L,
    val listenTogetherActive: Boolean = false,
    val allowTaInviteListenTogether: Boolean = false,
    val listenTogetherTheme: String = "",
    val listenTogetherUserFrame: String = "",
    val listenTogetherTaFrame: String = "",
    val listenCustomBackground: String = "",
    val likedSongs: List<LikedSong> = emptyList(),
    val weatherCity: String = "龙岗区",
    val weatherCondition: String = "cloudy",
    val weatherTempC: Int = 24,
    val weatherLowC: Int = 19,
    val weatherHighC: Int = 28,
    val weatherTomorrowTip: String = "预计明天有小雨",
    val weatherRefreshMinutes: Int = 180,
    val weatherUpdatedAt: Long = 0L,
    val weatherForecast: List<PhoneWeatherDay> = emptyList(),
    val homeCardOrder: List<String> = emptyList(),
    val homeAppOrder: List<String> = emptyList(),
    val viewedAppCounts: Map<String, Int> = emptyMap(),
    val visionModelOn: Boolean = false,
    val visionApiBaseUrl: String = "",
    val visionApiModel: String = "",
    val selfIdentity: String? = null,
    val moodState: String = "",
    val moodUpdatedAt: Long = 0L,
    val privateThoughts: List<PrivateThought>? = null,
    val worldNotes: List<WorldWishNote>? = null,
    val chatVibePreset: String = "",
    val smartToolRouting: Boolean = false,
    val lastBatteryActivity: String = "",
    val lastBatteryActivityAt: Long = 0L,
    val pinnedCards: List<PinnedCard> = emptyList(),
) {
    /** Access control is on and the status is anything other than Granted. */
    val isAccessBlocked: Boolean
        get() = accessControlEnabled && accessStatus != PhoneAccessStatus.Granted

    fun isPasscodeSessionActive(now: Long = System.currentTimeMillis()): Boolean {
        // A verified session only counts while access is Granted, so a status change ends it even
        // within the 30-minute window.
        if (!passcodeVerified || accessStatus != PhoneAccessStatus.Granted) return false
        if (passcode.isNullOrEmpty()) return false
        // A zero or negative timestamp means no verification was ever recorded.
        if (passcodeVerifiedAt <= 0L) return false
        // A clock set back before passcodeVerifiedAt gives a negative age, which falls outside the
        // range and ends the session. The upper bound is exclusive: at exactly 1,800,000 ms the
        // session has expired.
        val ageMs = now - passcodeVerifiedAt
        // A verified passcode stays valid for 30 minutes.
        return ageMs in 0..(1_800_000L - 1L)
    }

    // This is false whenever the status is not Granted, so a blocked profile is reported by
    // isAccessBlocked and never here.
    fun needsPasscodeEntryAt(now: Long = System.currentTimeMillis()): Boolean =
        accessControlEnabled &&
            accessStatus == PhoneAccessStatus.Granted &&
            !passcode.isNullOrEmpty() &&
            !isPasscodeSessionActive(now)

    /** A passcode is set and no verified session is active right now. */
    val needsPasscodeEntry: Boolean
        get() = needsPasscodeEntryAt(System.currentTimeMillis())

    /** Returns a copy with the stored fields trimmed, clamped and capped. */
    fun normalized(): TaPhoneProfile {
        // Keeps the 32 most recently dismissed entries by timestamp, newest first, and drops blank
        // keys.
        val cleanedDismissedNotifications = dismissedNotifications
            .entries
            .asSequence()
            .filter { it.key.isNotBlank() }
            .sortedByDescending { it.value }
            .take(32)
            .associate { it.key to it.value }
        // Keep the passcode only if it is still valid after trimming.
        val cleanPasscode = passcode?.trim()?.takeIf { TaPhoneProfiles.isValidPasscode(it) }
        // The verified flag only survives with a granted status and a valid passcode.
        val verified = accessStatus == PhoneAccessStatus.Granted && cleanPasscode != null && passcodeVerified
        // User-phone slot mirrors the same PIN rule; clear it when invalid.
        val cleanKnownUserPasscode = knownUserPhonePasscode?.trim()?.takeIf { TaPhoneProfiles.isValidPasscode(it) }
        // Fields not named here pass through unchanged. Among them are userPhoneAccessAllowed,
        // selfIdentity, privateThoughts and worldNotes. Album photos are ranked by updatedAt
        // before it is reset to 0. A later pass therefore orders them by filename alone.
        return copy(
            wallpaper = UserAvatars.filename(wallpaper),
            signature = signature.replace(Regex("[\\r\\n]+"), " ").trim().take(60),
            themeIndex = themeIndex.coerceIn(0, 5),
            dismissedNotifications = cleanedDismissedNotifications,
            notificationsClearedAt = notificationsClearedAt.coerceAtLeast(0L),
            passcode = cleanPasscode,
            passcodeVerified = verified,
            passcodeVerifiedAt = if (verified) passcodeVerifiedAt.coerceAtLeast(0L) else 0L,
            accessReason = accessReason.replace(Regex("[\\r\\n]+"), " ").trim().take(48),
            accessUpdatedAt = accessUpdatedAt.coerceAtLeast(0L),
            batteryAnchorLevel = batteryAnchorLevel.coerceIn(0, 100),
            batteryAnchorAt = batteryAnchorAt.coerceAtLeast(0L),
            knownUserPhonePasscode = cleanKnownUserPasscode,
            userPhoneUnlockedAt = if (cleanKnownUserPasscode != null) {
                // The unlock time only means something while a valid known user passcode is
                // stored.
                userPhoneUnlockedAt.coerceAtLeast(0L)
            } else {
                // Clearing the passcode also clears its unlock time, so a stale timestamp cannot
                // outlive it.
                0L
            },
            ownedTodoIds = ownedTodoIds.filter { it > 0L }.toSet(),
            ownedStickerIds = ownedStickerIds.filter { it > 0L }.toSet(),
            albumPhotos = albumPhotos
                .asSequence()
                .filter { it.filename.isNotBlank() }
                .distinctBy { it.filename }
                .sortedWith(
                    compareByDescending<MyPhoneAlbumPhoto> { it.updatedAt }
                        .thenByDescending { it.filename }
                )
                .take(50)
                .map { it.copy(imageUrl = "", updatedAt = 0L) }
                .toList(),
            listenTogetherSeconds = listenTogetherSeconds.coerceAtLeast(0L),
            listenTogetherTheme = ListenTogetherStyle.normalizeTheme(listenTogetherTheme),
            listenTogetherUserFrame = ListenTogetherStyle.normalizeFrame(listenTogetherUserFrame),
            listenTogetherTaFrame = ListenTogetherStyle.normalizeFrame(listenTogetherTaFrame),
            listenCustomBackground = UserAvatars.filename(listenCustomBackground),
            likedSongs = MusicLikes.normalize(likedSongs),
            weatherCity = weatherCity
                .replace(Regex("[\\r\\n]+"), " ")
                .trim()
                .ifEmpty { "龙岗区" }
                .take(24),
            weatherCondition = weatherCondition.trim().ifEmpty { "cloudy" }.take(24),
            weatherTempC = weatherTempC.coerceIn(-30, 48),
            weatherLowC = weatherLowC.coerceIn(-35, 48),
            weatherHighC = weatherHighC.coerceIn(-30, 52),
            weatherTomorrowTip = weatherTomorrowTip
                .replace(Regex("[\\r\\n]+"), " ")
                .trim()
                .ifEmpty { "预计明天有小雨" }
                .take(32),
            weatherRefreshMinutes = weatherRefreshMinutes.coerceIn(0, 720),
            weatherUpdatedAt = weatherUpdatedAt.coerceAtLeast(0L),
            weatherForecast = weatherForecast.take(4).map {
                val low = it.lowC.coerceIn(-35, 48)
                val high = it.highC.coerceIn(-30, 52)
                // Low and high are clamped to different ranges and then swapped if needed, so lowC
                // never exceeds highC. For example, low 30 and high 20 become low 20 and high 30.
                it.copy(
                    condition = it.condition.trim().ifEmpty { "cloudy" }.take(24),
                    tempC = it.tempC.coerceIn(-30, 48),
                    lowC = minOf(low, high),
                    highC = maxOf(low, high),
                )
            },
            homeCardOrder = homeCardOrder.map { it.trim() }.filter { it.isNotEmpty() }.distinct().take(16),
            homeAppOrder = homeAppOrder.map { it.trim() }.filter { it.isNotEmpty() }.distinct().take(16),
            viewedAppCounts = viewedAppCounts.filter { it.key.isNotBlank() && it.value >= 0 },
            visionApiBaseUrl = visionApiBaseUrl.trim().take(240),
            visionApiModel = visionApiModel.trim().take(120),
            moodState = cleanMood(moodState),
            moodUpdatedAt = if (cleanMood(moodState).isEmpty()) 0L else moodUpdatedAt.coerceAtLeast(0L),
            chatVibePreset = ChatVibePreset.of(chatVibePreset).id,
            lastBatteryActivity = lastBatteryActivity.replace(Regex("[\\r\\n]+"), " ").trim().take(32),
            lastBatteryActivityAt = if (lastBatteryActivity.isBlank()) 0L else lastBatteryActivityAt.coerceAtLeast(0L),
            pinnedCards = pinnedCards
                .filter { it.id.isNotBlank() && it.html.isNotBlank() }
                .distinctBy { it.id }
                .take(16)
                .map { it.copy(
                    id = it.id.trim().take(64),
                    title = it.title.replace(Regex("[\\r\\n]+"), " ").trim().ifEmpty { "互动卡片" }.take(32),
                    stateJson = it.stateJson.trim().ifEmpty { "{}" }.take(8192),
                    heightDp = it.heightDp.coerceIn(120, 560),
                ) },
        )
    }
}
