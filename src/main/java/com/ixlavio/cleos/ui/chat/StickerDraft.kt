/*
 * Being sealed, a when over StickerDraft can cover New and Edit without an else branch.
 */
package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.data.PickedSticker
import com.ixlavio.cleos.data.db.StickerEntity

/** 表情资产编辑态 = 一张草稿。新建来自选图；编辑来自已存实体。 */
sealed interface StickerDraft {
    data class New(val picked: PickedSticker) : StickerDraft
    data class Edit(val sticker: StickerEntity) : StickerDraft
}
