/*
 * Calls the held view model's stop on each invoke.
 */
package com.ixlavio.cleos.ui.chat

// 对 ChatViewModel.stop 的函数引用

internal class StopRef(private val viewModel: ChatViewModel) : (() -> Unit) {
    override fun invoke() {
        viewModel.stop()
    }
}
