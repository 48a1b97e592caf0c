/*
 * Opens the reading recap by setting its visibility flag to true, and nothing here resets it.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.MutableState

/** 打开回顾。 */
internal class OpenReadingRecap(
    private val readingRecap: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        readingRecap.value = true
    }
}
