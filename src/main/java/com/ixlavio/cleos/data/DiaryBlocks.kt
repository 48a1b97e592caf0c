package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** One piece of a diary entry: a paragraph of text or a picture. */
@Serializable
data class DiaryBlock(val text: String = "", val image: MessageImage? = null)

/** The JSON list of [DiaryBlock]s stored in `DiaryEntryEntity.blocks`; blank or corrupt input decodes to no blocks. */
object DiaryBlocks {
    private val json = Json { ignoreUnknownKeys = true }

    fun decode(raw: String?): List<DiaryBlock> = if (raw.isNullOrBlank()) emptyList() else
        runCatching { json.decodeFromString(ListSerializer(DiaryBlock.serializer()), raw) }.getOrDefault(emptyList())

    fun encode(blocks: List<DiaryBlock>): String = json.encodeToString(ListSerializer(DiaryBlock.serializer()), blocks)

    fun plainText(blocks: List<DiaryBlock>): String =
        blocks.map { it.text.trim() }.filter { it.isNotEmpty() }.joinToString("\n")

    fun images(blocks: List<DiaryBlock>): List<MessageImage> = blocks.mapNotNull { it.image }
}
