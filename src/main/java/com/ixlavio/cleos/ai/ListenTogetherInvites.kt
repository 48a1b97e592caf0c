/*
 * Converts invites to and from JSON and builds the bracketed notes sent to the model about
 * listen-together events, which isListenSystemNote recognises.
 */
package com.ixlavio.cleos.ai

import kotlinx.serialization.json.Json

object ListenTogetherInvites {
    const val MESSAGE_ROLE = "listen_invite"

    /**
     * Unknown keys are skipped when decoding, and defaults are written when encoding, so a pending
     * status is still stored.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun encode(invite: ListenTogetherInvite): String =
        json.encodeToString(ListenTogetherInvite.serializer(), invite)

    /**
     * Malformed text gives null instead of an exception, and missing fields take their defaults.
     */
    fun decode(raw: String): ListenTogetherInvite? =
        runCatching { json.decodeFromString(ListenTogetherInvite.serializer(), raw) }.getOrNull()

    /** 用户发起「一起听」时给模型的旁注。 */
    fun userStartedModelNotice(songLabel: String?): String =
        if (songLabel.isNullOrBlank()) {
            "[用户发起了「一起听」]"
        } else {
            "[用户发起了「一起听」（当前播放：$songLabel）]"
        }

    /** 用户退出「一起听」时给模型的旁注。 */
    fun userEndedModelNotice(songLabel: String?): String =
        if (songLabel.isNullOrBlank()) {
            "[用户退出了「一起听」]"
        } else {
            "[用户退出了「一起听」（刚才播放：$songLabel）]"
        }

    /** 用户关闭音乐播放器、「一起听」自动断开时给模型的旁注。 */
    fun playerClosedModelNotice(songLabel: String?): String =
        if (songLabel.isNullOrBlank()) {
            "[用户关闭了音乐播放器，「一起听」已自动断开]"
        } else {
            "[用户关闭了音乐播放器，「一起听」已自动断开（刚才播放：$songLabel）]"
        }

    /**
     * The label appears only when a song title is known, so an artist alone is left out.
     */
    fun inviteAcceptedModelNotice(invite: ListenTogetherInvite): String =
        if (invite.hasSong) {
            "[用户接受了你的邀请（${invite.displaySong}）]"
        } else {
            "[用户接受了你的邀请]"
        }

    fun inviteDeclinedModelNotice(): String = "[用户拒绝了你的邀请]"

    /**
     * Every notice built here passes this check: each begins with the user marker and mentions
     * either the listen-together phrase or the invitation word.
     */
    fun isListenSystemNote(content: String): Boolean =
        content.startsWith("[用户") &&
            (content.contains("一起听") || content.contains("邀请"))
}
