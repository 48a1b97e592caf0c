package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

// Phone profile of the companion. Operations that change the profile return an updated copy.
@Serializable
data class TaPhoneProfile(
    val lockScreenEnabled: Boolean = false,
    val dismissedNotifications: Map<String, Long> = emptyMap(),
    val notificationsClearedAt: Long = 0,
    val accessControlEnabled: Boolean = false,
    val accessStatus: PhoneAccessStatus = PhoneAccessStatus.Unshared,
    val passcode: String? = null,
    val passcodeVerified: Boolean = false,
    val passcodeVerifiedAt: Long = 0,
    val accessReason: String = "",
    val accessUpdatedAt: Long = 0,
    val knownUserPhonePasscode: String? = null,
    val userPhoneUnlockedAt: Long = 0,
    val likedSongs: List<LikedSong> = emptyList(),
    val selfIdentity: String = "",
    val moodState: String = "",
    val moodStateUpdatedAt: Long = 0,
    val privateThoughts: List<PrivateThought> = emptyList(),
) {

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
                (passcode.isNullOrEmpty() || passcodeVerified)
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
        return copy(selfIdentity = next.take(2000))
    }

    fun updateMoodState(
        state: String,
        now: Long = System.currentTimeMillis(),
    ): TaPhoneProfile {
        val cleaned = cleanMood(state)
        return copy(
            moodState = cleaned,
            moodStateUpdatedAt = if (cleaned.isEmpty()) 0 else now.coerceAtLeast(1),
        )
    }

    fun resetIdentityAndMood(): TaPhoneProfile = copy(
        selfIdentity = "",
        moodState = "",
        moodStateUpdatedAt = 0,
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

}
