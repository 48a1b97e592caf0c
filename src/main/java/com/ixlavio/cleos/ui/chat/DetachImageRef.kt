/*
 * Holds the view model and forwards each image to its detach, so it can serve as a (MessageImage)
 * -> Unit callback.
 */
package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.data.MessageImage

// 对 ChatViewModel.detach 的函数引用

internal class DetachImageRef(private val viewModel: ChatViewModel) : ((MessageImage) -> Unit) {
    override fun invoke(image: MessageImage) {
        viewModel.detach(image)
    }
}
