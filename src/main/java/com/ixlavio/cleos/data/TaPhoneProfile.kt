package com.ixlavio.cleos.data

import com.ixlavio.cleos.ai.ChatVibePreset
import kotlinx.serialization.Serializable

// Stored phone settings, covering wallpaper, lock screen, access control, listening, weather,
// vision and mood state, with their defaults.
/**
 * Every field has a default, so serialized data missing a field still decodes, taking that field's
 * default. Every update below returns a normalized copy.
 */
@Serializable
data class TaPhoneProfile(
    val wallpaper: String? = null,                     // 壁纸 uri/路径
    val signature: String = "",                         // 手机签名
    val lockScreenEnabled: Boolean = true,              // 手机锁屏
    val themeIndex: Int = 0,                            // 主题下标
    val dismissedNotifications: Map<String, Long> = emptyMap(), // 用户清掉的系统通知（id → 清除时间）
    val notificationsClearedAt: Long = 0L,              // 上一次“全部清空”时间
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
    // user phone handoff.
    val userPhoneAccessAllowed: Boolean = true,
    val knownUserPhonePasscode: String? = null,
    val userPhoneUnlockedAt: Long = 0L,
    val ownedTodoIds: Set<Long> = emptySet(),
    val ownedStickerIds: Set<Long> = emptySet(),
    val albumPhotos: List<MyPhoneAlbumPhoto> = emptyList(),
    val listenTogetherSeconds: Long = 0L,
    val listenTogetherActive: Boolean = false,
    // 用户是否允许 Ta 主动邀请一起听（默认开）
    val allowTaInviteListenTogether: Boolean = true,
    // listen together visual state.
    val listenTogetherTheme: String = "current",          // 用户端主题颜色
    val listenTogetherUserFrame: String = "none",        // 用户头像框 id（none=无）
    val listenTogetherTaFrame: String = "none",          // Ta 这边的头像框 id
    val listenCustomBackground: String? = null,
    // liked songs record for the user.
    val likedSongs: List<LikedSong> = emptyList(),
    // weather app daily state and forecast model.
    val weatherCity: String = "龙岗区",
    val weatherCondition: String = "cloudy",
    val weatherTempC: Int = 20,
    val weatherLowC: Int = 18,
    val weatherHighC: Int = 24,
    val weatherTomorrowTip: String = "预计明天有小雨",
    val weatherRefreshMinutes: Int = 120,
    val weatherUpdatedAt: Long = 0L,
    // daily multi-day forecast snapshot used by the weather app.
    val weatherForecast: List<PhoneWeatherDay> = emptyList(),
    val homeCardOrder: List<String> = emptyList(),
    val homeAppOrder: List<String> = emptyList(),
    /** appId → times viewed. */
    val viewedAppCounts: Map<String, Int> = emptyMap(),
    // 视觉模型开关 + 独立视觉接口
    val visionModelOn: Boolean = false,
    val visionApiBaseUrl: String = "",
    val visionApiModel: String = "",
    // Ta 的自我介绍
    val selfIdentity: String = "",
    // Ta 的心情状态
    val moodState: String = "",
    val moodUpdatedAt: Long = 0L,
    // Ta 留给自己的小心思
    val privateThoughts: List<PrivateThought> = emptyList(),
    // Ta 记到自己世界里的小物件
    /** World Wish notes, newest first; the user can mark them read or delete them. */
    val worldNotes: List<WorldWishNote> = emptyList(),
    // 聊天节奏预设（默认 LIVELY）
    val chatVibePreset: String = ChatVibePreset.LIVELY.id,
    // 智能工具路由
    val smartToolRouting: Boolean = true,
    // last low-frequency battery activity (e.g. charging).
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
        return ageMs in 0..(TaPhoneProfiles.PASSCODE_UNLOCK_TTL_MS - 1L)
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
            .sortedWith(TaPhoneProfileNormalizedSortedByDescending())
            .take(TaPhoneProfiles.MAX_DISMISSED_NOTIFICATIONS)
            .associate { it.key to it.value }
        // Keep the passcode only if it is still valid after trimming.
        val cleanPasscode = passcode?.trim()?.takeIf { TaPhoneProfiles.isValidPasscode(it) }
        // The verified flag only survives with a granted status and a valid passcode.
        val verified = accessStatus == PhoneAccessStatus.Granted && cleanPasscode != null && passcodeVerified
        // User-phone slot mirrors the same PIN rule; clear it when invalid.
        val cleanKnownUserPasscode = knownUserPhonePasscode?.trim()?.takeIf { TaPhoneProfiles.isValidPasscode(it) }
        // Fields not named here pass through unchanged. Among them are userPhoneAccessAllowed,
        // selfIdentity, privateThoughts and worldNotes. Album photos are ranked newest createdAt
        // first, ties by the higher id.
        return copy(
            wallpaper = UserAvatars.filename(wallpaper),
            signature = signature.replace(Regex("[\\r\\n]+"), " ").trim().take(TaPhoneProfiles.MAX_SIGNATURE),
            themeIndex = themeIndex.coerceIn(0, 5),
            dismissedNotifications = cleanedDismissedNotifications,
            notificationsClearedAt = notificationsClearedAt.coerceAtLeast(0L),
            passcode = cleanPasscode,
            passcodeVerified = verified,
            passcodeVerifiedAt = if (verified) passcodeVerifiedAt.coerceAtLeast(0L) else 0L,
            accessReason = accessReason.replace(Regex("[\\r\\n]+"), " ").trim().take(TaPhoneProfiles.MAX_ACCESS_REASON),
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
                .filter { it.file.isNotBlank() }
                .distinctBy { it.file }
                .sortedWith(TaPhoneProfileNormalizedThenByDescending(TaPhoneProfileNormalizedCompareByDescending()))
                .take(WorldAlbumData.MAX_PHOTOS)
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
                .take(TaPhoneProfiles.MAX_PINNED_CARDS)
                .map { it.copy(
                    id = it.id.trim().take(64),
                    title = it.title.replace(Regex("[\\r\\n]+"), " ").trim().ifEmpty { "互动卡片" }.take(32),
                    stateJson = it.stateJson.trim().ifEmpty { "{}" }.take(InteractiveCards.MAX_STATE_CHARS),
                    heightDp = it.heightDp.coerceIn(120, 560),
                ) },
        )
    }

    /** Turns line breaks into spaces, trims, and caps a mood line at 120 chars. */
    private fun cleanMood(raw: String): String =
        Regex("[\\r\\n]+").replace(raw, " ").trim().take(TaPhoneProfiles.MAX_MOOD_STATE)

    fun pinCard(card: PinnedCard): TaPhoneProfile {
        // A card with a blank id or blank html is ignored and this profile is returned as is.
        if (card.id.isBlank() || card.html.isBlank()) return this
        // Moves the card to the front and drops any older copy with the same id, then keeps at
        // most 16, so the oldest card falls off: with 16 pinned, pinning a new id drops the last
        // one.
        return copy(pinnedCards = (listOf(card) + pinnedCards.filterNot { it.id == card.id }).take(TaPhoneProfiles.MAX_PINNED_CARDS)).normalized()
    }
    fun unpinCard(cardId: String): TaPhoneProfile =
        copy(pinnedCards = pinnedCards.filterNot { it.id == cardId }).normalized()
    /** Replaces the saved state of one pinned card. Returns this unchanged when no
     *  card has [cardId]; the state is trimmed, "{}" when empty, and cut to 8192 chars. */
    fun updatePinnedCardState(cardId: String, stateJson: String): TaPhoneProfile {
        if (pinnedCards.none { it.id == cardId }) return this
        val clean = stateJson.trim().ifBlank { "{}" }.take(InteractiveCards.MAX_STATE_CHARS)
        return copy(pinnedCards = pinnedCards.map { if (it.id == cardId) it.copy(stateJson = clean) else it })
            .normalized()
    }
    /**
     * This stores the id that ChatVibePreset.of resolves, not the raw string passed in.
     */
    fun setChatVibePreset(preset: String): TaPhoneProfile =
        copy(chatVibePreset = ChatVibePreset.of(preset).id).normalized()

    /** Turns Smart Tool Routing on or off for this phone profile. */
    fun setSmartToolRouting(enabled: Boolean): TaPhoneProfile =
        copy(smartToolRouting = enabled).normalized()

    /** Turns her own vision model on or off. */
    fun setVisionModelOn(enabled: Boolean): TaPhoneProfile =
        copy(visionModelOn = enabled).normalized()

    /** Sets her own vision endpoint and model, trimmed. */
    fun setVisionEndpoint(baseUrl: String, model: String): TaPhoneProfile =
        copy(visionApiBaseUrl = baseUrl.trim(), visionApiModel = model.trim()).normalized()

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


    fun addLikedSong(
        title: String,
        artist: String = "",
        album: String = "",
        note: String = "",
        now: Long = System.currentTimeMillis(),
    ): TaPhoneProfile = copy(
        likedSongs = MusicLikes.add(likedSongs, title, artist, album, note, now),
    ).normalized()

    fun removeLikedSong(
        title: String,
        artist: String = "",
    ): TaPhoneProfile = copy(
        likedSongs = MusicLikes.remove(likedSongs, title, artist),
    ).normalized()

    /**
     * Granted access with no passcode needs no verification.
     */
    fun canUserViewPrivateContent(): Boolean =
        !accessControlEnabled || (
            accessStatus == PhoneAccessStatus.Granted &&
                (passcode.isNullOrEmpty() || isPasscodeSessionActive())
            )

    fun verifyPasscode(input: String): Boolean =
        accessStatus == PhoneAccessStatus.Granted &&
            !passcode.isNullOrEmpty() &&
            input == passcode

    fun grantAccess(code: String, reason: String = "", now: Long = 0): TaPhoneProfile {
        val cleanCode = code.trim()
        // A blank or malformed code throws IllegalArgumentException instead of granting access.
        require(TaPhoneProfiles.isValidPasscode(cleanCode)) { "passcode must be 4 digits" }
        // An earlier verification only survives if the same code is granted again.
        val keepVerified = accessStatus == PhoneAccessStatus.Granted &&
            passcode == cleanCode &&
            passcodeVerified
        return copy(
            accessStatus = PhoneAccessStatus.Granted,
            passcode = cleanCode,
            passcodeVerified = keepVerified,
            passcodeVerifiedAt = if (keepVerified) passcodeVerifiedAt else 0,
            accessReason = reason,
            accessUpdatedAt = now,
        ).normalized()
    }

    /**
     * The passcode is kept, but verification is lost; after a later grant of the same code it must
     * be verified again.
     */
    fun pauseAccess(reason: String = "", now: Long = 0): TaPhoneProfile = copy(
        accessStatus = PhoneAccessStatus.Paused,
        passcodeVerified = false,
        passcodeVerifiedAt = 0,
        accessReason = reason,
        accessUpdatedAt = now,
    ).normalized()

    fun markPasscodeVerified(now: Long = System.currentTimeMillis()): TaPhoneProfile =
        if (accessStatus == PhoneAccessStatus.Granted && !passcode.isNullOrEmpty()) {
            copy(
                passcodeVerified = true,
                passcodeVerifiedAt = now.coerceAtLeast(1),
            ).normalized()
        } else this

    fun promptStatusLine(): String =
        if (!accessControlEnabled) ""
        else when (accessStatus) {
            PhoneAccessStatus.Unshared -> "（你的手机门禁当前状态：尚未向对方开放访问，对方目前打不开你的手机。）"
            PhoneAccessStatus.Granted -> if (!passcode.isNullOrEmpty()) {
                "（你的手机门禁当前状态：已向对方开放访问，当前 4 位解锁密码是 $passcode。）"
            } else "（你的手机门禁当前状态：已向对方开放访问。）"
            PhoneAccessStatus.Paused -> {
                "（你的手机门禁当前状态：已被你暂时锁上，对方目前无法进入你的手机" +
                    (if (accessReason.isNotBlank()) "；你留下的理由是「$accessReason」" else "") +
                    "。）"
            }
        }

    fun isUserPhoneUnlockedForTa(
        myPhoneProfile: TaPhoneProfile,
        now: Long = System.currentTimeMillis(),
    ): Boolean {
        if (!myPhoneProfile.lockScreenEnabled) return true
        // Without a valid 4-digit lock code the user's phone counts as open.
        val requiredCode = myPhoneProfile.passcode?.trim()
            ?.takeIf(TaPhoneProfiles::isValidPasscode)
            ?: return true
        // Unlocking counts only while the remembered code equals the user's current lock code, so
        // changing that code locks the user's phone again.
        return knownUserPhonePasscode == requiredCode && userPhoneUnlockedAt > 0
    }

    fun markUserPhoneUnlocked(code: String, now: Long = System.currentTimeMillis()): TaPhoneProfile {
        val cleanCode = code.trim()
        require(TaPhoneProfiles.isValidPasscode(cleanCode)) { "passcode must be 4 digits" }
        return copy(
            knownUserPhonePasscode = cleanCode,
            userPhoneUnlockedAt = now.coerceAtLeast(1),
        ).normalized()
    }

    fun clearUserPhoneUnlock(): TaPhoneProfile = copy(
        knownUserPhonePasscode = null,
        userPhoneUnlockedAt = 0,
    ).normalized()

    fun userPhonePromptStatusLine(
        myPhoneProfile: TaPhoneProfile,
        now: Long = System.currentTimeMillis(),
    ): String =
        if (!myPhoneProfile.lockScreenEnabled) ""
        else {
            // No status line when the lock code is missing or invalid, matching the unlock check
            // that treats such a phone as open.
            val requiredCode = myPhoneProfile.passcode?.trim()
                ?.takeIf(TaPhoneProfiles::isValidPasscode)
                ?: return ""
            if (isUserPhoneUnlockedForTa(myPhoneProfile, now)) {
                "（对方的手机锁屏状态：你已经知道对方的 4 位锁屏密码 $requiredCode 并解锁了对方的手机，" +
                    "当前可以查看对方的日常日记与小秘密，也可以自由查看、添加、修改或删除对方的待办。）"
            } else {
                "（对方的手机锁屏状态：对方的「我的手机」目前已开启 4 位密码锁屏。" +
                    "在对方把锁屏密码告诉你、且你调用 unlock_user_phone(passcode=\"4位数字\") 解锁之前，你打不开对方的手机，" +
                    "不能查看对方的日记、小秘密或操作对方的待办；请不要乱猜密码，" +
                    "如果对方在聊天里告诉了你 4 位数字密码，请先调用 unlock_user_phone 解锁。）"
            }
        }

    // A notification is dismissed if a clear-all or its own dismissal happened at or after its time.
    fun isNotificationDismissed(id: String, timeAt: Long): Boolean {
        // A zero clear-all time means nothing was ever cleared; otherwise it hides every
        // notification at or before that time, whatever its id.
        if (notificationsClearedAt > 0 && timeAt <= notificationsClearedAt) return true
        val dismissedAt = dismissedNotifications[id] ?: return false
        return timeAt <= dismissedAt
    }

    fun dismissNotification(id: String, timeAt: Long): TaPhoneProfile {
        if (id.isBlank()) return this
        return copy(
            dismissedNotifications = dismissedNotifications + (id to maxOf(timeAt, dismissedNotifications[id] ?: 0L).coerceAtLeast(0)),
        ).normalized()
    }

    fun clearAllNotifications(active: List<Pair<String, Long>>): TaPhoneProfile {
        var clearedAt = notificationsClearedAt
        val merged = dismissedNotifications.toMutableMap()
        for ((id, timeAt) in active) {
            val value = timeAt.coerceAtLeast(0)
            // The clear-all mark only grows: with a mark of 500 and active times 300 and 800, the
            // new mark is 800.
            if (value > clearedAt) clearedAt = value
            // Blank ids still raise the clear-all mark but get no entry of their own.
            if (id.isNotBlank()) merged[id] = maxOf(merged[id] ?: 0L, value)
        }
        return copy(
            notificationsClearedAt = clearedAt.coerceAtLeast(0),
            dismissedNotifications = merged,
        ).normalized()
    }

    fun updateSelfIdentity(content: String, append: Boolean): TaPhoneProfile {
        val cleaned = content.trim()
        // Appending needs both parts non-blank; otherwise the trimmed content replaces the
        // identity, so blank content empties it.
        val next = if (append && selfIdentity.isNotBlank() && cleaned.isNotBlank()) {
            "${selfIdentity.trim()}\n$cleaned"
        } else cleaned
        // Keeps the first 2000 characters, so once full, later appends are cut off.
        return copy(selfIdentity = next.take(TaPhoneProfiles.MAX_SELF_IDENTITY))
    }

    fun updateMoodState(
        state: String,
        now: Long = System.currentTimeMillis(),
    ): TaPhoneProfile {
        val cleaned = cleanMood(state)
        return copy(
            moodState = cleaned,
            moodUpdatedAt = if (cleaned.isEmpty()) 0 else now.coerceAtLeast(1),
        )
    }

    fun resetIdentityAndMood(): TaPhoneProfile = copy(
        selfIdentity = "",
        moodState = "",
        moodUpdatedAt = 0,
    )

    // Newest thought first; only the latest 30 are kept.
    fun addPrivateThought(
        text: String,
        now: Long = System.currentTimeMillis(),
    ): TaPhoneProfile {
        // Whitespace-only text leaves the profile unchanged.
        val cleaned = text.trim().take(600)
        if (cleaned.isEmpty()) return this
        return copy(
            privateThoughts = (listOf(
                PrivateThought(at = now, content = cleaned, updatedAt = now),
            ) + privateThoughts).take(30),
        )
    }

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
