/*
 * Saves the feed bio to settings. A non-blank bio also adds a public world-activity entry quoting
 * at most its first 36 characters. Edit mode then closes.
 */
package com.ixlavio.cleos.ui.feed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.AppSettings

/** Save the bio; a non-blank bio shows up in the world activity page. */
suspend fun saveBio(
    c: AppContainer,
    text: String,
    settings: State<AppSettings>,
    editingBio: MutableState<Boolean>,
) {
    c.settings.update { it.copy(feedBio = text) }
    if (text.isNotBlank()) {
        // The user name is trimmed, and an empty name falls back to a fixed label.
        val who = settings.value.userName.trim().ifEmpty { "对方" }
        c.worldActivity.recordPublic(
            0L, who, "feed_bio",
            "更新了朋友圈简介：「${text.take(36)}」",
            dedupWindowMs = 30000L,
        )
    }
    editingBio.value = false
}
