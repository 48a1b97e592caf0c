/*
 * Imports a picked image as the feed cover, stores its file in settings, then records a public
 * activity entry, merged within thirty seconds.
 */
package com.ixlavio.cleos.ui.feed

import android.net.Uri
import androidx.compose.runtime.State
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.AppSettings

internal suspend fun importFeedCover(c: AppContainer, picked: Uri, settingsState: State<AppSettings>) {
    val image = c.images.import(picked, prefix = "feed_cover_")
    c.settings.update { it.copy(feedCover = image.file) }
    // A blank user name falls back to a fixed label.
    val human = settingsState.value.userName.trim().ifEmpty { "对方" }
    c.worldActivity.recordPublic(actorId = 0, actorName = human, kind = "feed_cover", summary = "换了朋友圈封面", dedupWindowMs = 30_000)
}
