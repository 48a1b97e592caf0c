package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.MutableState

internal class ReadingToolCallbackFirst(private val readingToolDelegate: MutableState<Long?>) :
    Function1<Long, Unit> {
    override fun invoke(id: Long) {
        // Composables reading this state recompose with the new id.
        readingToolDelegate.value = id
    }
}
