/*
 * Jumps from a saved favorite back to the message it came from. run only succeeds when the source
 * conversation exists, belongs to the same companion and still holds one of the parts. Otherwise
 * it shows a snackbar and changes nothing.
 */
package com.ixlavio.cleos.ui.favorites

import androidx.compose.material3.SnackbarHostState
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.Opening
import com.ixlavio.cleos.data.FavoritePart
import com.ixlavio.cleos.data.db.FavoriteEntity

internal class OpenFavoriteAction(
    private val container: AppContainer,
    private val favorite: FavoriteEntity,
    private val parts: List<FavoritePart>,
    private val snackbar: SnackbarHostState,
    private val onFound: () -> Unit,
) {
    suspend fun run() {
        val sourceConversation = container.db.conversations().get(favorite.conversationId)
        // The first part whose message still exists unchanged in the original conversation.
        val message = if (sourceConversation != null && sourceConversation.companionId == favorite.companionId) {
            parts.firstNotNullOfOrNull { part ->
                container.db.messages().get(part.id)?.takeIf { found ->
                    found.conversationId == favorite.conversationId && found.createdAt == part.at
                }
            }
        } else {
            null
        }
        if (message == null) {
            snackbar.showSnackbar("原对话已不存在，收藏仍然留在这里")
            return
        }
        // Reached only on a match: select the companion, show the message, open its conversation,
        // then tell the caller.
        container.settings.setCurrentCompanion(favorite.companionId)
        container.chat.show(message)
        container.opening.value = Opening.Chat(message.conversationId)
        onFound()
    }
}
