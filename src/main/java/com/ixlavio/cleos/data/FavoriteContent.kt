/*
 * Turns chat messages into favorite records. select keeps eligible messages, orders them by time,
 * and builds one FavoritePart per chosen id, marking where unchosen messages were skipped. Parts
 * are stored as a JSON string by encode and read back by decode, which matches relies on.
 */
package com.ixlavio.cleos.data

import com.ixlavio.cleos.data.db.FavoriteEntity
import com.ixlavio.cleos.data.db.LetterEntity
import com.ixlavio.cleos.data.db.MessageEntity
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

object FavoriteContent {
  private val json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
  }

  fun encode(parts: List<FavoritePart>): String =
    json.encodeToString(ListSerializer(FavoritePart.serializer()), parts)

  /**
   * Malformed JSON gives an empty list instead of throwing, so such an entry matches only through
   * its note.
   */
  fun decode(raw: String): List<FavoritePart> = runCatching {
    json.decodeFromString(ListSerializer(FavoritePart.serializer()), raw)
  }.getOrElse { emptyList() }

  /** 只收 user/assistant、非註記且有實際內容的訊息 */
  fun eligible(m: MessageEntity): Boolean =
    m.role in setOf("user", "assistant") &&
      m.note == null &&
      (m.letterId != null || m.content.isNotBlank() || m.audio != null || MessageImages.decode(m.images).isNotEmpty())

  /** 依時間順序選取 ids 對應的訊息並組成 parts */
  fun select(
    history: List<MessageEntity>,
    ids: Set<Long>,
    me: String,
    ai: String,
    letters: Map<Long, LetterEntity> = emptyMap(),
  ): List<FavoritePart> {
    // Sorting by id after createdAt keeps messages with equal timestamps in a stable order.
    val vis = history.filter { eligible(it) }.sortedWith(compareBy({ it.createdAt }, { it.id }))
    var lastIdx = -1
    val out = ArrayList<FavoritePart>()
    vis.forEachIndexed { i, m ->
      if (m.id in ids) {
        // Example: picks at visible indexes 2, 3 and 6 get gapBefore false, false and true; the
        // first pick is never flagged.
        val jumped = lastIdx >= 0 && i != lastIdx + 1
        lastIdx = i
        out += FavoritePart(
          id = m.id, at = m.createdAt, role = m.role,
          name = if (m.role == "user") me else ai,
          text = m.letterId?.let { letters[it] }?.let { InstantLetterData.content(it, InstantLetterData.MAX_BODY) } ?: m.content,
          audio = MessageAudios.decode(m.audio),
          images = MessageImages.decode(m.images),
          gapBefore = jumped,
          letter = m.letterId?.let { letters[it] },
        )
      }
    }
    return out
  }

  /** 蒐集一個最愛紀錄引用的所有媒體檔名（圖片、語音） */
  fun files(parts: List<FavoritePart>): List<String> =
    parts.flatMap { p -> (p.images.map { it.file } + listOfNotNull(p.audio?.file)) }

  /** 最愛清單搜尋：關鍵字可命中評語、訊息文字或名字 */
  fun matches(entry: FavoriteEntity, query: String): Boolean {
    val q = query.trim()
    // A blank or whitespace-only query matches every entry.
    if (q.isEmpty()) return true
    return entry.note.contains(q, ignoreCase = true) ||
      decode(entry.parts).any { it.text.contains(q, ignoreCase = true) || it.name.contains(q, ignoreCase = true) }
  }
}
