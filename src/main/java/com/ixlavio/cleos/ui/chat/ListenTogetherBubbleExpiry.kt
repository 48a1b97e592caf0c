package com.ixlavio.cleos.ui.chat

import android.os.SystemClock
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.delay

/**
 * Returns once both lists are empty, so it must be started again whenever a bubble is added.
 */
internal suspend fun expireBubbles(
    myBubbles: SnapshotStateList<AvatarBubbleItem>,
    taBubbles: SnapshotStateList<AvatarBubbleItem>,
) {
    // Bubbles older than 20 seconds are dropped, checked every half second while any remain.
    while (myBubbles.isNotEmpty() || taBubbles.isNotEmpty()) {
        delay(500)
        val now = SystemClock.elapsedRealtime()
        myBubbles.removeAll { now - it.createdAtElapsed >= 20_000L }
        taBubbles.removeAll { now - it.createdAtElapsed >= 20_000L }
    }
}
