/*
 * Forwards each no-argument call to the held view model's dismissAttachmentProblem.
 */
package com.ixlavio.cleos.ui.chat

// 对 ChatViewModel.dismissAttachmentProblem 的函数引用

internal class DismissAttachmentProblemRef(private val viewModel: ChatViewModel) : (() -> Unit) {
    override fun invoke() {
        viewModel.dismissAttachmentProblem()
    }
}
