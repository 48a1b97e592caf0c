/*
 * Opens the post's source link with the UriHandler; if opening fails, it stores an error message
 * in the problem state.
 */
package com.ixlavio.cleos.ui.feed

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler

internal class OpenSourceAction(
    private val scope: ColumnScope,
    private val handler: UriHandler,
    private val link: String,
    private val problem: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Any exception from openUri is caught here, so it does not escape the click handler.
        val failed = runCatching { handler.openUri(link) }.isFailure
        if (failed) problem.value = "无法打开来源"
    }
}
