/*
 * Forwards each sticker to the held view model's renameSticker, fitting any (StickerEntity) ->
 * Unit callback.
 */
package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.data.db.StickerEntity

// 对 ChatViewModel.renameSticker 的函数引用

internal class RenameStickerRef(private val viewModel: ChatViewModel) : ((StickerEntity) -> Unit) {
    override fun invoke(sticker: StickerEntity) {
        viewModel.renameSticker(sticker)
    }
}
