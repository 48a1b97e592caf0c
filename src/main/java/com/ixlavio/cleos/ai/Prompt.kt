package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.StickerText
import com.ixlavio.cleos.data.db.StickerEntity
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Shared lines of the chat prompts. */
object Prompt {
    private val TIME = DateTimeFormatter.ofPattern("yyyy年M月d日 EEEE HH:mm", Locale.CHINA)

    /** The current time as told to the model. */
    fun timeLine(now: ZonedDateTime): String = "现在是 ${now.format(TIME)}"

    /** How to send one of [stickers]: its token on a line of its own. */
    fun stickerRule(stickers: List<StickerEntity>): String =
        "想发表情包时，把下面某个记号单独写一行（每次最多一个，别的写法不会变成表情）：" +
            stickers.joinToString("、") { StickerText.token(it.name) }
}
