package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.FeedShare
import com.ixlavio.cleos.data.FeedShares
import com.ixlavio.cleos.data.MessageImage
import com.ixlavio.cleos.data.MessageImages
import com.ixlavio.cleos.data.MessageQuote
import com.ixlavio.cleos.data.MessageQuotes
import com.ixlavio.cleos.data.StickerText
import com.ixlavio.cleos.data.db.MessageEntity

internal suspend fun ChatRepository.saveUserMessage(
    requestedDiary: Long?,
    quotedStory: FeedShare?,
    photos: List<MessageImage>,
    quote: MessageQuote?,
    asksDiary: Boolean,
    id: Long,
    text: String,
    at: Long,
) {
    // The diary reference is kept only when it is a secret, AI-written entry
    // of this conversation's companion; otherwise it is dropped.
    val quotedDiary = requestedDiary?.let { diary ->
        val entry = db.diary().get(diary)
        val owner = db.conversations().get(id)?.companionId
        if (entry == null || entry.author != "ai"
            || !entry.secret || entry.companionId != owner
        ) null else diary
    }
    // The shared post's images come first, followed by the attached pictures.
    val everything = MessageImages.encode((quotedStory?.images ?: emptyList()) + photos)
    val quoteJson = quote?.let { MessageQuotes.encode(it) }
    // The shared post is stored encoded alongside the message.
    val receiptJson = quotedStory?.let { FeedShares.encode(it) }
    db.messages().insert(
        MessageEntity(
            conversationId = id, role = "user", content = text, createdAt = at,
            images = everything, quote = quoteJson, diaryRequestId = quotedDiary, feedShare = receiptJson,
        )
    )
    val convo = db.conversations().get(id)
    // Renames only while the title is still exactly "新对话". The new title is the first line of the
    // plain text, cut to 24 characters, e.g. "hello\nthere" gives "hello".
    if (convo != null && convo.title == "新对话") {
        val firstLine = StickerText.plain(text).lineSequence().first().take(24)
        // A blank first line, as with an empty text, falls back to "[图片]".
        db.conversations().rename(id, firstLine.ifBlank { "[图片]" })
    }
    // The conversation's time is set to the message's timestamp before a reply is scheduled.
    db.conversations().touch(id, at)
    answerSoon(id)
}
