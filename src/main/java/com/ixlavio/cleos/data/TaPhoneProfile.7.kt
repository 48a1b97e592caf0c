package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so serialized data missing a field still decodes, taking that field's
 * default.
 */
@Serializable
data class TaPhoneProfile(
    val wallpaper: String? = null,
    val signature: String = "",
    val lockScreenEnabled: Boolean = false,
    val themeIndex: Int = 0,
    val dismissedNotifications: Map<String, Long> = emptyMap(),
    val notificationsClearedAt: Long = 0L,
    val accessControlEnabled: Boolean = false,
    val accessStatus: PhoneAccessStatus = PhoneAccessStatus.SAFE,
    val passcode: String? = null,
    val passcodeVerified: Boolean = false,
    val passcodeVerifiedAt: Long = 0L,
    val accessReason: String = "",
    val accessUpdatedAt: Long = 0L,
    val batteryAnchorLevel: Int = 0,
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
    val listenCustomBackground: String? = null,
    val likedSongs: List<LikedSong> = emptyList(),
    val weatherCity: String = "",
    val weatherCondition: String = "",
    val weatherTempC: Int = 0,
    val weatherLowC: Int = 0,
    val weatherHighC: Int = 0,
    val weatherTomorrowTip: String = "",
    val weatherRefreshMinutes: Int = 0,
    val weatherUpdatedAt: Long = 0L,
    val weatherForecast: List<PhoneWeatherDay> = emptyList(),
    val homeCardOrder: List<String> = emptyList(),
    val homeAppOrder: List<String> = emptyList(),
    /** appId → times viewed. */
    val viewedAppCounts: Map<String, Int> = emptyMap(),
    val visionModelOn: Boolean = false,
    val visionApiBaseUrl: String = "",
    val visionApiModel: String = "",
    val selfIdentity: String = "",
    val moodState: String = "",
    val moodUpdatedAt: Long = 0L,
    val privateThoughts: List<PrivateThought> = emptyList(),
    /** World Wish notes, newest first; the user can mark them read or delete them. */
    val worldNotes: List<WorldWishNote> = emptyList(),
    val chatVibePreset: String = "",
    val smartToolRouting: Boolean = false,
    val lastBatteryActivity: String = "",
    val lastBatteryActivityAt: Long = 0L,
    val pinnedCards: List<PinnedCard> = emptyList(),
) {
    fun addWorldNote(text: String, now: Long): TaPhoneProfile {
        // Surrounding whitespace is trimmed before the 500-character cap, so whitespace-only text
        // becomes empty and leaves the profile unchanged.
        val cleaned = text.trim().take(500)
        if (cleaned.isEmpty()) return this
        // The same `now` fills two fields, so two notes added in the same millisecond share those
        // values.
        val note = WorldWishNote(now, cleaned, now, false)
        // Newest note goes first; only the latest 20 are kept.
        return copy(worldNotes = (listOf(note) + worldNotes).take(20))
    }

    fun markWorldNotesRead(): TaPhoneProfile {
        // With nothing unread, the same instance comes back rather than an equal copy.
        if (worldNotes.none { !it.readByUser }) return this
        return copy(worldNotes = worldNotes.map {
            if (!it.readByUser) it.copy(readByUser = true) else it
        })
    }

    // Removes every note with this id; an unknown id keeps all notes.
    fun deleteWorldNote(id: Long): TaPhoneProfile =
        copy(worldNotes = worldNotes.filterNot { it.id == id })
}
