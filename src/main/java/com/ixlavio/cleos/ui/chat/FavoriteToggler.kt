/*
 * Flips this message's id in the shared set of selected ids through the common toggleSelected
 * extension.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.data.db.MessageEntity

/** 切换收藏回调(走共享 [toggleSelected])。 */
internal class FavoriteToggler(
    private val m: MessageEntity,
    private val selected: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() {
        selected.toggleSelected(m.id)
    }
}
