package com.ixlavio.cleos.data

import com.ixlavio.cleos.data.db.CompanionEntity

/**
 * Rules for the user's sender avatar, which a TA can override through
 * [CompanionEntity.userAvatar].
 */
object UserAvatars {
    /**
     * Starts with a letter or digit, at most 200 characters. It still admits "a..b", hence the
     * separate ".." check.
     */
    private val leaf = Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,199}")

    /** Accepts only a plain file name without path separators or "..". */
    fun filename(raw: String?): String? =
        raw?.takeIf { it.matches(leaf) && !it.contains("..") }

    /**
     * An override that fails filename falls back to the settings avatar, which is not checked
     * here.
     */
    fun effective(settings: AppSettings, ta: CompanionEntity?): String? =
        filename(ta?.userAvatar) ?: settings.userAvatar

    /** Keeps a restored reference only when it is a valid file name and [exists] confirms the file. */
    fun restored(raw: String?, exists: (String) -> Boolean): String? =
        filename(raw)?.takeIf(exists)

    fun target(ta: CompanionEntity) = Target(ta.id, ta.createdAt, ta.userAvatar)

    /** Every image file referenced by the settings. */
    fun settingsFiles(s: AppSettings): Set<String> =
        (s.bubblePresets.flatMap { it.decoration.imageFiles() } + s.bubbleDecoration.imageFiles() +
            TaPhoneProfiles.files(s.taPhones) + listOfNotNull(s.wallpaper, s.feedCover, s.userAvatar)).toSet()

    /** The TA an avatar change was started for; [matches] checks the id, the creation time
     *  and the previous avatar. */
    data class Target(val id: Long, val createdAt: Long, val previous: String?) {
        // A null TA never matches. A TA recreated under the same id differs in createdAt, and one
        // whose avatar changed after the target was taken differs in previous.
        fun matches(ta: CompanionEntity?) =
            ta?.id == id && ta.createdAt == createdAt && ta.userAvatar == previous
    }
}
