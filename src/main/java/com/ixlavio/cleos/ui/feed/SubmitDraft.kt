/*
 * Sends the composed text as a new post or as a comment, then discards the draft photos and resets
 * the compose state.
 */
package com.ixlavio.cleos.ui.feed

import androidx.compose.runtime.MutableState

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.MessageImage

/** Submit the draft: publish a post or send a comment/reply, then clear state. */
suspend fun submitDraft(
    id: Long?,
    c: AppContainer,
    text: String,
    photos: List<MessageImage>,
    replyTo: MutableState<String?>,
    photoDraft: MutableState<String>,
    composing: MutableState<Boolean>,
    commenting: MutableState<Long?>,
    draft: MutableState<String>,
) {
    // A null id publishes a new post with the photos. Otherwise the text is a comment on id, and
    // the photos are not sent.
    if (id == null) {
        c.feed.publish(text, false, photos)
    } else {
        c.feed.comment(id, text, replyTo = replyTo.value)
    }
    // If sending throws, these clearing steps never run and the draft stays.
    discardPhotos(c, photoDraft)
    composing.value = false
    commenting.value = null
    replyTo.value = null
    draft.value = ""
}
