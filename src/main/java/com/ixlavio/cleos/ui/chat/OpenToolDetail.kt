/*
 * Writes each id it is invoked with into shared nullable Compose state.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.MutableState

internal class OpenToolDetail(private val readingTool: MutableState<Long?>) :
    Function1<Long, Unit> {
    override fun invoke(id: Long) {
        readingTool.value = id
    }
}
