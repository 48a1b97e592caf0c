package com.ixlavio.cleos.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Brush
import androidx.compose.material.icons.rounded.Build
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.DynamicFeed
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Mail
import androidx.compose.material.icons.rounded.MenuBook
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.ui.graphics.vector.ImageVector
import com.ixlavio.cleos.ai.ToolCallCodec
import com.ixlavio.cleos.ai.ToolDomain
import com.ixlavio.cleos.ai.ToolRouter
import com.ixlavio.cleos.ai.ToolSpecs
import com.ixlavio.cleos.data.db.MessageEntity

/** What a tool call is about, for its icon in the chat. */
enum class ToolKind { Memory, Schedule, Music, Search, Photo, Drawing, Diary, Feed, Letter, Call, Phone, Other }

object ToolKinds {
    /** The collapsed icon stack: the first kinds with whether each failed, how many more, and whether one of those failed. */
    data class Stack(val shown: List<Pair<ToolKind, Boolean>>, val more: Int, val hiddenFailed: Boolean)

    fun of(name: String?): ToolKind = when (name) {
        null -> ToolKind.Other
        ToolSpecs.memory.name, ToolSpecs.recallMemory.name, ToolSpecs.noteForLater.name -> ToolKind.Memory
        ToolSpecs.searchWeb.name, ToolSpecs.readBrowserHistory.name -> ToolKind.Search
        ToolSpecs.photo.name, ToolSpecs.searchPhotos.name, ToolSpecs.sharePhoto.name, ToolSpecs.saveToMyAlbum.name,
        ToolSpecs.inspectImage.name -> ToolKind.Photo
        ToolSpecs.generateImage.name, ToolSpecs.drawCodeImage.name, ToolSpecs.createCard.name -> ToolKind.Drawing
        ToolSpecs.diary.name, ToolSpecs.readDiary.name, ToolSpecs.writeDiary.name, ToolSpecs.shareMySecret.name -> ToolKind.Diary
        ToolSpecs.feed.name, ToolSpecs.readFeed.name, ToolSpecs.publishFeed.name, ToolSpecs.likeFeed.name,
        ToolSpecs.commentFeed.name -> ToolKind.Feed
        ToolSpecs.readLetters.name, ToolSpecs.writeInstantLetter.name -> ToolKind.Letter
        ToolSpecs.requestCall.name -> ToolKind.Call
        else -> when (ToolRouter.domainOf(name)) {
            ToolDomain.SCHEDULE -> ToolKind.Schedule
            ToolDomain.MUSIC -> ToolKind.Music
            ToolDomain.PHONE_SCREEN -> ToolKind.Phone
            else -> ToolKind.Other
        }
    }

    fun stack(kinds: List<ToolKind>, failures: List<Boolean>, max: Int): Stack {
        val all = kinds.zip(failures)
        return Stack(all.take(max), (all.size - max).coerceAtLeast(0), all.drop(max).any { it.second })
    }
}

object ToolDetails {
    /** The name of the tool whose result is the tool row [m], read from the call that asked for it. */
    fun nameOf(messages: List<MessageEntity>, m: MessageEntity): String? = messages.asSequence()
        .flatMap { ToolCallCodec.decode(it.toolCalls).asSequence() }
        .firstOrNull { it.id == m.toolCallId }?.name
}

object ToolRuns {
    private val failure = Regex("失败|不可用|不能用|无效|出错|报错|异常|超时|中断|不存在|缺少|没写对|已关闭|连不上|没有执行")

    /** Whether the tool row's [note] tells of a run that did not do its job. */
    fun failed(note: String): Boolean = failure.containsMatchIn(note)
}

fun icon(kind: ToolKind): ImageVector = when (kind) {
    ToolKind.Memory -> Icons.Rounded.AutoAwesome
    ToolKind.Schedule -> Icons.Rounded.CalendarMonth
    ToolKind.Music -> Icons.Rounded.MusicNote
    ToolKind.Search -> Icons.Rounded.Language
    ToolKind.Photo -> Icons.Rounded.Image
    ToolKind.Drawing -> Icons.Rounded.Brush
    ToolKind.Diary -> Icons.Rounded.MenuBook
    ToolKind.Feed -> Icons.Rounded.DynamicFeed
    ToolKind.Letter -> Icons.Rounded.Mail
    ToolKind.Call -> Icons.Rounded.Call
    ToolKind.Phone -> Icons.Rounded.PhoneAndroid
    ToolKind.Other -> Icons.Rounded.Build
}
