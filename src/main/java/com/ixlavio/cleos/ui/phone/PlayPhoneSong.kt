package com.ixlavio.cleos.ui.phone

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.db.CompanionEntity

/** PhoneTab's `c.playPhoneSong`: plays a song from a phone's music app. */
internal suspend fun AppContainer.playPhoneSong(
    title: String,
    artist: String,
    isMyPhone: Boolean,
    resolvedTa: CompanionEntity?,
    settings: AppSettings?
) {
    // The song opens in every case; activity is recorded only afterwards.
    music.openSongAndReturn(title, artist)
    // Playing on someone else's phone is recorded as public world activity.
    if (!isMyPhone && resolvedTa != null) {
        val taName = resolvedTa.name.trim().ifEmpty { "TA" }
        // A null or blank user name falls back to a fixed placeholder.
        val userName = settings?.userName?.trim()?.takeIf { it.isNotEmpty() } ?: "对方"
        // Title "A" with blank artist gives 《A》; with artist "B" gives 《A》-B.
        val songText = if (artist.isBlank()) "《$title》" else "《$title》-$artist"
        worldActivity.recordPublic(
            0L,
            userName,
            "phone_music_play",
            "在${taName}的手机播放了$songText",
            dedupWindowMs = 60_000L
        )
    }
}
