package com.ixlavio.cleos.ui.chat

import android.media.MediaPlayer
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.ai.Speech
import com.ixlavio.cleos.data.AppSettings
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.readAloudParts(
    parts: Speech.ReadParts,
    c: AppContainer,
    settingsNow: AppSettings,
    dir: File,
    player: Array<MediaPlayer?>,
) {
    // The first piece loads before the loop. Each pass awaits the load started in the pass before,
    // so at most one load runs ahead of playback.
    var next = async { readFirstPart(c, settingsNow, parts, dir) }
    parts.pieces.indices.forEach { i ->
        val f = next.await()
        // Prefetch the next piece while this one plays.
        if (i + 1 < parts.pieces.size) next = async { readNextPart(c, settingsNow, parts, i, dir) }
        // Slot 0 always holds the newest player, so code outside this loop can reach it; the
        // piece before it has played out and is released.
        playToEnd(f) { player[0]?.release(); player[0] = it }
    }
}
