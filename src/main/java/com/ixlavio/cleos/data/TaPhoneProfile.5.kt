package com.ixlavio.cleos.data

import com.ixlavio.cleos.ai.ChatVibePreset
import kotlinx.serialization.Serializable

/** Per-TA phone state. Every update below returns a normalized copy. */
@Serializable
data class TaPhoneProfile(
    val ownedTodoIds: Set<Long> = emptySet(),
    val ownedStickerIds: Set<Long> = emptySet(),
    val albumPhotos: List<MyPhoneAlbumPhoto> = emptyList(),
    val listenTogetherSeconds: Long = 0L,
    val listenTogetherActive: Boolean = false,
    val allowTaInviteListenTogether: Boolean = false,
    val listenTogetherTheme: String = "football",
    val listenTogetherUserFrame: String = "blue",
    val listenTogetherTaFrame: String = "green",
    val listenCustomBackground: String? = "",
    val weatherCity: String = "",
    val weatherCondition: String = "",
    val weatherTempC: Int = 0,
    val weatherLowC: Int = 0,
    val weatherHighC: Int = 0,
    val weatherTomorrowTip: String = "",
    val weatherRefreshMinutes: Int = 30,
    val weatherUpdatedAt: Long = 0L,
    val weatherForecast: List<PhoneWeatherDay> = emptyList(),
    val homeCardOrder: List<String> = emptyList(),
    val homeAppOrder: List<String> = emptyList(),
    /** Per app, the raw badge count recorded when it was last viewed; see [effectiveBadge]. */
    val viewedAppCounts: Map<String, Int> = emptyMap(),
    val visionModelOn: Boolean = false,
    val visionBaseUrl: String = "",
    val visionModel: String = "",
    val chatVibePresetId: String = ChatVibePreset.PRESET_BLANK,
    val smartToolRouting: Boolean = false,
    val pinnedCards: List<PinnedCard> = emptyList()
) {
    /** Turns line breaks into spaces, trims, and caps a mood line at 120 chars. */
    private fun cleanMood(raw: String): String =
        Regex("[\\r\\n]+").replace(raw, " ").trim().take(120)

    fun pinCard(card: PinnedCard): TaPhoneProfile {
        // A card with a blank id or blank html is ignored and this profile is returned as is.
        if (card.id.isBlank() || card.html.isBlank()) return this
        // Moves the card to the front and drops any older copy with the same id, then keeps at
        // most 16, so the oldest card falls off: with 16 pinned, pinning a new id drops the last
        // one.
        return copy(pinnedCards = (listOf(card) + pinnedCards.filterNot { it.id == card.id }).take(16)).normalized()
    }
    fun unpinCard(cardId: String): TaPhoneProfile =
        copy(pinnedCards = pinnedCards.filterNot { it.id == cardId }).normalized()
    /** Replaces the saved state of one pinned card. Returns this unchanged when no
     *  card has [cardId]; the state is trimmed, "{}" when empty, and cut to 8192 chars. */
    fun updatePinnedCardState(cardId: String, stateJson: String): TaPhoneProfile {
        if (pinnedCards.none { it.id == cardId }) return this
        val clean = stateJson.trim().ifBlank { "{}" }.take(8192)
        return copy(pinnedCards = pinnedCards.map { if (it.id == cardId) it.copy(state = clean) else it })
            .normalized()
    }
    /**
     * This stores the id that ChatVibePreset.of resolves, not the raw string passed in.
     */
    fun setChatVibePreset(preset: String): TaPhoneProfile =
        copy(chatVibePresetId = ChatVibePreset.of(preset).id).normalized()

    /** Turns Smart Tool Routing on or off for this phone profile. */
    fun setSmartToolRouting(enabled: Boolean): TaPhoneProfile =
        copy(smartToolRouting = enabled).normalized()

    /** Turns her own vision model on or off. */
    fun setVisionModelOn(enabled: Boolean): TaPhoneProfile =
        copy(visionModelOn = enabled).normalized()

    /** Sets her own vision endpoint and model, trimmed. */
    fun setVisionEndpoint(baseUrl: String, model: String): TaPhoneProfile =
        copy(visionBaseUrl = baseUrl.trim(), visionModel = model.trim()).normalized()

    /**
     * Zero or negative deltas return this unchanged, so the total never goes down here.
     */
    fun addListenTogetherSeconds(deltaSeconds: Long): TaPhoneProfile =
        if (deltaSeconds <= 0L) this
        else copy(listenTogetherSeconds = (listenTogetherSeconds + deltaSeconds).coerceAtLeast(0L)).normalized()

    fun setListenTogetherActive(active: Boolean): TaPhoneProfile =
        copy(listenTogetherActive = active).normalized()

    fun setAllowTaInviteListenTogether(enabled: Boolean): TaPhoneProfile =
        copy(allowTaInviteListenTogether = enabled).normalized()

    /**
     * Each part defaults to its current value, so a caller can change one part alone.
     */
    fun setListenTogetherStyle(
        theme: String = listenTogetherTheme,
        userFrame: String = listenTogetherUserFrame,
        taFrame: String = listenTogetherTaFrame
    ): TaPhoneProfile = copy(
        listenTogetherTheme = theme,
        listenTogetherUserFrame = userFrame,
        listenTogetherTaFrame = taFrame
    ).normalized()
    fun setListenCustomBackground(file: String?): TaPhoneProfile =
        copy(listenCustomBackground = file).normalized()
    /**
     * The low and high defaults come from the new tempC, not the stored values: tempC 20 gives low
     * 18 and high 24. A reversed pair is swapped below, so low never exceeds high.
     */
    fun setWeather(
        city: String = weatherCity,
        condition: String = weatherCondition,
        tempC: Int = weatherTempC,
        lowC: Int = tempC - 2,
        highC: Int = tempC + 4,
        tomorrowTip: String = weatherTomorrowTip,
        refreshMinutes: Int = weatherRefreshMinutes,
        updatedAt: Long = weatherUpdatedAt,
        forecast: List<PhoneWeatherDay> = weatherForecast
    ): TaPhoneProfile =
        copy(
            weatherCity = city,
            weatherCondition = condition,
            weatherTempC = tempC,
            weatherLowC = minOf(lowC, highC),
            weatherHighC = maxOf(lowC, highC),
            weatherTomorrowTip = tomorrowTip,
            weatherRefreshMinutes = refreshMinutes,
            weatherUpdatedAt = updatedAt,
            weatherForecast = forecast
        ).normalized()

    fun setHomeLayoutOrder(
        cards: List<String> = homeCardOrder,
        apps: List<String> = homeAppOrder
    ): TaPhoneProfile = copy(homeCardOrder = cards, homeAppOrder = apps).normalized()

    /** Record that she just opened [appName] while its total announce count is [rawCount]
     *  -- zero out the badge. */
    fun markAppBadgeViewed(appName: String, rawCount: Int): TaPhoneProfile =
        copy(viewedAppCounts = viewedAppCounts + (appName to rawCount.coerceAtLeast(0))).normalized()

    /** The badge to show for [appName]: how far [rawCount] is above the count recorded
     *  when it was last viewed (0 if not above), or [rawCount] if it was never viewed. */
    fun effectiveBadge(appName: String, rawCount: Int): Int {
        // Example: raw 7 after viewing at 5 shows 2. If the raw count falls below the viewed
        // count, the badge shows 0 until it climbs past it again.
        if (rawCount <= 0) return 0
        val viewed = viewedAppCounts[appName] ?: return rawCount
        return if (rawCount > viewed) rawCount - viewed else 0
    }

    /**
     * Ids of zero or below are ignored.
     */
    fun addOwnedTodo(id: Long): TaPhoneProfile =
        if (id <= 0L) this else copy(ownedTodoIds = ownedTodoIds + id).normalized()
    /**
     * A missing id returns this without normalizing.
     */
    fun removeOwnedTodo(id: Long): TaPhoneProfile =
        if (ownedTodoIds.contains(id)) copy(ownedTodoIds = ownedTodoIds - id).normalized() else this
    fun addOwnedSticker(id: Long): TaPhoneProfile =
        if (id <= 0L) this else copy(ownedStickerIds = ownedStickerIds + id).normalized()
    fun removeOwnedSticker(id: Long): TaPhoneProfile =
        if (ownedStickerIds.contains(id)) copy(ownedStickerIds = ownedStickerIds - id).normalized() else this

    /**
     * Photos are matched by file, not id, so re-adding the same file replaces the old entry and
     * puts the new one first.
     */
    fun addAlbumPhoto(photo: MyPhoneAlbumPhoto): TaPhoneProfile {
        val filtered = albumPhotos.filterNot { it.file == photo.file }
        return copy(albumPhotos = listOf(photo) + filtered).normalized()
    }
    /**
     * The caption is trimmed and cut to 500 chars. An unknown id changes no photo but still
     * returns a normalized copy.
     */
    fun updateAlbumPhotoCaption(photoId: Long, caption: String): TaPhoneProfile =
        copy(albumPhotos = albumPhotos.map { photo ->
            if (photo.id == photoId) photo.copy(caption = caption.trim().take(500)) else photo
        }).normalized()
    fun removeAlbumPhoto(photoId: Long): TaPhoneProfile =
        copy(albumPhotos = albumPhotos.filterNot { it.id == photoId }).normalized()

}
