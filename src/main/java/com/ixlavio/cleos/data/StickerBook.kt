package com.ixlavio.cleos.data

import com.ixlavio.cleos.data.db.StickerEntity

/** The stickers a chat can show and send, looked up by name. */
class StickerBook(val all: List<StickerEntity>) {
    private val byName = all.associateBy { it.name }

    fun find(name: String): StickerEntity? = byName[name.trim()]

    companion object {
        val EMPTY = StickerBook(emptyList())
    }
}
