package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.MutableState

import com.ixlavio.cleos.data.db.MessageEntity

/** Marks this message as the call being read. */
private class MarkReadingCall(
    private val message: MessageEntity,
    private val readingCall: MutableState<Long?>,
) :
    () -> Unit {
    /**
     * Overwrites any earlier id, so one call is read at a time.
     */
    override fun invoke() { readingCall.value = message.id }
}
