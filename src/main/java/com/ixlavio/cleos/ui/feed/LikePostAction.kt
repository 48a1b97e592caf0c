/*
 * Closes the menu, then runs likePost in the given scope through act, which is handed the busy and
 * problem states.
 */
package com.ixlavio.cleos.ui.feed

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.db.FeedPostEntity
import kotlinx.coroutines.CoroutineScope

internal class LikePostAction(
    private val menu: MutableState<Boolean>,
    private val container: AppContainer,
    private val post: FeedPostEntity,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val problem: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The menu closes before the like is started, whatever the like's outcome.
        menu.value = false
        act(scope, busy, problem) { likePost(container, post) }
    }
}
