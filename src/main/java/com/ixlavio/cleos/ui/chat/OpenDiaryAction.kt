/*
 * Requests the diary screen by setting the container's opening state; a null id does nothing.
 */
package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.Opening

internal class OpenDiaryAction(
    private val diaryId: Long?,
    private val container: AppContainer,
) : () -> Unit {
    override fun invoke() {
        diaryId?.let { container.opening.value = Opening.Diary(it) }
    }
}
