package com.ixlavio.cleos.ui.chat

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.ai.ChatRepository
import com.ixlavio.cleos.ai.GroupPhotoRules
import com.ixlavio.cleos.ai.pat
import com.ixlavio.cleos.answerListenTogetherInvite
import com.ixlavio.cleos.data.InteractiveCard
import com.ixlavio.cleos.data.MessageAudio
import com.ixlavio.cleos.data.MessageAudios
import com.ixlavio.cleos.data.MessageImage
import com.ixlavio.cleos.data.MessageQuote
import com.ixlavio.cleos.data.Pats
import com.ixlavio.cleos.data.db.MessageEntity
import com.ixlavio.cleos.data.db.StickerEntity
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The chat tab's model: the current conversation of the current companion and what the user does in it. */
@OptIn(ExperimentalCoroutinesApi::class)
class ChatViewModel(val c: AppContainer) : ViewModel() {
    val container: AppContainer get() = c

    /** The conversation on screen; null until it is resolved. */
    val conversationId = MutableStateFlow<Long?>(null)

    /** The message the next send replies to. */
    var quoting by mutableStateOf<MessageQuote?>(null)
    var stickerDraft by mutableStateOf<StickerDraft?>(null)
    var stickerProblem by mutableStateOf<String?>(null)

    /** The pictures the next send carries, and why the last pick could not be attached. */
    val attached = mutableStateListOf<MessageImage>()
    var attachmentProblem by mutableStateOf<String?>(null)

    init {
        // The remembered conversation is resolved against the current companion whenever either changes.
        viewModelScope.launch {
            combine(c.settings.currentConversation, CompanionIdFlow(c.companions.current)) { remembered, ta ->
                ConversationPairer()(remembered, ta)
            }.collect(ConversationCollector(this@ChatViewModel))
        }
    }

    val state: StateFlow<ChatUiState> = conversationId.filterNotNull()
        .flatMapLatest { id -> flow { emitChatUiState(id, this@ChatViewModel) } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ChatUiState())

    /** Sends [text] (with the quote being replied to and the attached pictures) into the current conversation; the companion's queued feed reaction is dropped. */
    fun send(text: String) {
        val id = conversationId.value ?: return
        val quote = quoting
        quoting = null
        val photos = attached.toList()
        attached.clear()
        c.feedAmbient.interrupt(id)
        viewModelScope.launch { c.chat.send(id, text, quote, photos) }
    }

    /** Imports the picked [uris] into the pictures of the next send, at most [GroupPhotoRules.MAX_IMAGES] in all. */
    fun attach(uris: List<Uri>) {
        if (attached.size + uris.size > GroupPhotoRules.MAX_IMAGES) {
            attachmentProblem = "最多选 ${GroupPhotoRules.MAX_IMAGES} 张图片"
            return
        }
        viewModelScope.launch {
            for (uri in uris) runCatching { c.images.import(uri, 1536, "img-") }
                .onSuccess { attached += MessageImage(it.file, it.width, it.height) }
                .onFailure { attachmentProblem = it.message ?: "图片添加失败" }
        }
    }

    /** Takes [image] off the next send and deletes its file. */
    fun detach(image: MessageImage) {
        attached -= image
        viewModelScope.launch { c.images.delete(listOf(image.file)) }
    }

    fun dismissAttachmentProblem() {
        attachmentProblem = null
    }

    /** Sends [sticker] into the current conversation; its use moves it to the front of the drawer. */
    fun sendSticker(sticker: StickerEntity) {
        val id = conversationId.value ?: return
        c.feedAmbient.interrupt(id)
        viewModelScope.launch {
            c.stickers.recordUsed(sticker)
            c.chat.sendSticker(id, sticker)
        }
    }

    /** Sends the recorded [clip] as the user's voice message; it is transcribed and answered. */
    fun sendVoice(clip: MessageAudio) {
        val id = conversationId.value ?: return
        c.feedAmbient.interrupt(id)
        viewModelScope.launch { c.chat.sendVoice(id, clip) }
    }

    /** 「请 TA 写信」: asks the companion for a letter in its reply. */
    fun requestLetter() {
        val id = conversationId.value ?: return
        viewModelScope.launch { c.chat.requestLetter(id) }
    }

    /** Stops the companion's pending and running reply. */
    fun stop() {
        viewModelScope.launch { c.chat.stopRepliesOf(state.value.companionId) }
    }

    fun typing(on: Boolean) {
        conversationId.value?.let { c.chat.typing(it, on) }
    }

    /** Makes [companionId] the companion the tab chats with. */
    fun switchTo(companionId: Long) {
        viewModelScope.launch { c.settings.setCurrentCompanion(companionId) }
    }

    /** Opens the sticker panel on [sticker] to change its name and description. */
    fun renameSticker(sticker: StickerEntity) {
        stickerProblem = null
        stickerDraft = StickerDraft.Edit(sticker)
    }

    fun quote(message: MessageEntity) {
        quoting = MessageQuote(message.id, message.role, message.content)
    }

    fun delete(messageId: Long) {
        viewModelScope.launch { c.chat.deleteMessages(setOf(messageId)) }
    }

    /** Deletes [targets]; with [group] the reply that follows the first of them goes too. */
    fun deleteMessages(targets: List<MessageEntity>, group: Boolean, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            val ids = targets.map { it.id }.toMutableSet()
            if (group) targets.firstOrNull()?.let { first ->
                val messages = state.value.messages
                messages.getOrNull(messages.indexOfFirst { it.id == first.id } + 1)?.let { ids += it.id }
            }
            val ok = runCatching { c.chat.deleteMessages(ids) }.isSuccess
            onDone(ok)
        }
    }

    /** Asks for a new version of the reply [message]. */
    fun regenerate(message: MessageEntity) {
        val id = conversationId.value ?: return
        viewModelScope.launch { c.chat.regenerate(id, message.id) }
    }

    /** Answers again after the failed reply [messageId]; a problem goes to [onProblem]. */
    fun retry(messageId: Long, onProblem: (String?) -> Unit) {
        val id = conversationId.value ?: return
        viewModelScope.launch {
            if (!c.chat.regenerate(id, messageId)) onProblem("这条回复现在不能重试。")
        }
    }

    /** Puts [text] in place of the user's [message] and has it answered again; [onDone] gets the problem, null when it worked. */
    fun edit(message: MessageEntity, text: String, onDone: (String?) -> Unit) {
        val id = conversationId.value ?: return
        viewModelScope.launch { onDone(if (c.chat.edit(id, message.id, text)) null else "这条消息现在改不了。") }
    }

    /** Shows the version [to] in place of the version [from] of the same reply. */
    fun switchVersion(from: Long, to: Long) {
        val id = conversationId.value ?: return
        viewModelScope.launch { c.chat.versions.switch(id, from, to, c.chat.stamp()) }
    }

    /** Sticks [emoji] on message [messageId], or takes it off when it is already there. */
    fun react(messageId: Long, emoji: String) {
        viewModelScope.launch { c.chat.react(messageId, emoji) }
    }

    fun react(message: MessageEntity, emoji: String) = react(message.id, emoji)

    /** Throws the companion's line [messageId] back at it; [onResult] tells whether its answer landed. */
    fun quoteInReverse(messageId: Long, onResult: (Boolean) -> Unit) {
        viewModelScope.launch { onResult(c.chat.quoteInReverse(messageId)) }
    }

    /** Grants or declines the companion's secret request in [messageId]. */
    fun answerSecret(messageId: Long, grant: Boolean) {
        viewModelScope.launch { c.chat.answerSecret(messageId, grant) }
    }

    /** Transcribes the voice message [messageId] again; with [reply] the companion answers once it has text. */
    fun retryVoice(messageId: Long, reply: Boolean = true) {
        viewModelScope.launch {
            val message = c.db.messages().get(messageId) ?: return@launch
            val clip = MessageAudios.decode(message.audio) ?: return@launch
            if (c.chat.transcribe(messageId, clip) && reply) c.chat.answerSoon(message.conversationId)
        }
    }

    /** The user's answer to the ask in the live reply. */
    fun answerAsk(answer: ChatRepository.Answer) {
        c.chat.answerAsk(conversationId.value ?: return, answer)
    }

    /** Turns the voice [message] into text. */
    fun transcribe(message: MessageEntity) {
        val clip = MessageAudios.decode(message.audio) ?: return
        viewModelScope.launch { c.chat.transcribe(message.id, clip) }
    }

    fun togglePinCard(card: InteractiveCard) = c.chat.togglePinCard(state.value.companionId, card)

    fun updateCardState(messageId: Long, cardId: String, stateJson: String) {
        c.chat.updateInteractiveCardState(conversationId.value ?: return, state.value.companionId, cardId, stateJson, messageId)
    }

    fun sendCardEvent(cardTitle: String, event: String) {
        val id = conversationId.value ?: return
        viewModelScope.launch { c.chat.sendInteractiveCardEvent(id, cardTitle, event) }
    }

    /** Pats the companion's avatar ([ai]) or the user's own, in the wording the settings hold. */
    fun pat(ai: Boolean) {
        val id = conversationId.value ?: return
        val s = state.value
        viewModelScope.launch { c.chat.pat(id, if (ai) Pats.AI else Pats.ME, Pats.cleanVerb(s.interactPatVerb), Pats.cleanSuffix(s.interactPatSuffix)) }
    }

    /** Keeps the pat wording picked in [PatDialog]. */
    fun savePatWording(verb: String, suffix: String, buzz: Boolean) {
        viewModelScope.launch { c.settings.update { it.copy(patVerb = verb, patSuffix = suffix, patBuzz = buzz) } }
    }

    /** Accepts or declines the listen-together invite in [messageId] (see [answerListenTogetherInvite]). */
    fun answerListenTogetherInvite(messageId: Long, accept: Boolean) {
        viewModelScope.launch { c.answerListenTogetherInvite(messageId, accept) }
    }
}
