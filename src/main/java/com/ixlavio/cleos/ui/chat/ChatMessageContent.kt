/*
 * Adapts one chat message to the shared bubble renderer by turning screen-level state into its
 * arguments and callbacks. Each callback either calls the view model or writes one of the state
 * holders hoisted by the caller, so the bubble keeps no chat state of its own. Voice playback,
 * read-aloud and selection mode share the single-slot arrays preparing and players at index 0.
 * Asynchronous actions report back by writing hint text into voiceHint.
 */
package com.ixlavio.cleos.ui.chat

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.MessageEdits
import com.ixlavio.cleos.data.MessageQuote
import com.ixlavio.cleos.data.db.ChatVersionEntity
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.LetterEntity
import com.ixlavio.cleos.data.db.MessageEntity
import com.ixlavio.cleos.ui.common.avatarLetter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** One message row of the chat list, rendered as a [MessageBubble]. */
@Composable
internal fun ChatMessageContent(
    message: MessageEntity,
    row: ChatRow,
    letterMap: Map<Long, LetterEntity>,
    messageVersions: Map<Long, ChatVersionEntity>,
    beforeEditInput: MutableState<String>,
    input: ConversationDraftState,
    drawerOpen: MutableState<Boolean>,
    quote: MessageQuote?,
    albumQuoteTitle: String?,
    vm: ChatViewModel,
    state: State<ChatUiState>,
    onOpenImage: (String) -> Unit,
    preparing: Array<Job?>,
    players: Array<MediaPlayer?>,
    playScope: CoroutineScope,
    appSettings: State<AppSettings>,
    container: AppContainer,
    openAlbumQuote: MutableState<MessageQuote?>,
    rows: List<ChatRow>,
    scope: CoroutineScope,
    listState: LazyListState,
    keyboard: SoftwareKeyboardController?,
    context: Context,
    companions: State<List<CompanionEntity>>,
    selecting: MutableState<Boolean>,
    selected: MutableState<Set<Long>>,
    focusManager: FocusManager,
    editingMessage: MutableState<MessageEntity?>,
    versionPicker: MutableState<Long?>,
    editSaving: MutableState<Boolean>,
    editProblem: MutableState<String?>,
    playing: MutableState<String?>,
    flashed: MutableState<Long?>,
    voiceHint: MutableState<String?>,
    deletingSelected: MutableState<Set<Long>>,
    inputFocus: FocusRequester,
    askRead: MutableState<Boolean>,
    savingFavorite: MutableState<Boolean>,
    letterLaunch: MutableState<LetterLaunch?>,
) {
    // Remembered per row across recompositions; the listen-together invite handler receives it and
    // can set it to open the music access dialog.
    val askMusic = remember { mutableStateOf(false) }
    // Dismissing the dialog clears the flag, which removes the dialog on the next recomposition.
    if (askMusic.value) MusicAccessDialog(context) { askMusic.value = false }
    MessageBubble(
        message,
        if (message.role != "user") state.value.aiAvatar else state.value.userAvatar,
        if (message.role != "user") {
            // The assistant side prefers a configured emoji and falls back to a letter derived
            // from aiName, with a fixed default.
            state.value.aiAvatarEmoji ?: avatarLetter(state.value.aiName, "TA")
        } else {
            avatarLetter(state.value.userName, "我")
        },
        (row as ChatRow.Message).showFace,
        row.isLast && !state.value.replying,
        {
            // The boolean passed back only decides which of the two hints is shown.
            vm.quoteInReverse(message.id) { ok ->
                voiceHint.value = if (ok) "梗上了，等 TA 往回扔。" else "现在飞不了梗，手机或余额有问题。"
            }
        },
        {
            // A user row without versions takes the following reply with it.
            val ids = messageVersions[message.id]?.messageIds ?: listOf(message.id)
            // Only messages present in the loaded list are deleted; ids from the version record
            // that are not loaded are dropped.
            val targets = state.value.messages.filter { m -> m.id in ids }
            // Pairs a user message with the next assistant reply. For messages [u1, a2] with no
            // version record, deleting u1 finds index 0, then checks index 1, which is a2 with
            // role "assistant", so group is true.
            val group = messageVersions[message.id] == null &&
                message.role == "user" &&
                state.value.messages.getOrNull(state.value.messages
                    .indexOfFirst { m -> m.id == message.id } + 1)?.role == "assistant"
            // Marks the row as being deleted; the completion callback removes the mark whatever
            // result it receives.
            deletingSelected.value = deletingSelected.value + message.id
            vm.deleteMessages(targets, group) { _ ->
                deletingSelected.value = deletingSelected.value - message.id
            }
        },
        onOpenImage,
        state.value.transcribing.contains(message.id),
        appSettings.value.expandVoiceText,
        playing.value,
        { _ ->
            playVoice(message, playScope, playing, players, preparing, container,
                autoCompanionName = null,
                signatureOnly = appSettings.value.expandVoiceText,
                savePlayed = appSettings.value.voiceReadPolicy == "savePlayed",
                markRead = appSettings.value.cleoVoiceTrackRead &&
                    appSettings.value.voiceReadPolicy != "markAll") { voiceHint.value = it }
        },
        { vm.transcribe(message) },
        { vm.regenerate(message) },
        quote?.let { quoteLabel(state.value, it) },
        if (quote?.fromAlbum == true) albumQuoteTitle else null,
        {
            // With no quote, tapping the quote area does nothing.
            quote?.let { q ->
                if (q.fromAlbum) {
                    // Album quotes have no row to jump to; they open a snapshot viewer.
                    openAlbumQuote.value = q
                } else {
                    // Runs in a coroutine because animateScrollToItem and delay both suspend.
                    scope.launch {
                        // Message rows are keyed by the message id; -1 means the quoted row is not
                        // in the loaded list.
                        val idx = rows.indexOfFirst { r -> r.key == q.id }
                        if (idx >= 0) {
                            // After the scroll finishes, the quoted row is highlighted for 1300 ms
                            // and then cleared.
                            listState.animateScrollToItem(idx)
                            flashed.value = q.id
                            delay(1300)
                            flashed.value = null
                        } else {
                            voiceHint.value = "引用的消息在窗口之外，点回收站按日子看吧。"
                        }
                    }
                }
            }
        },
        {
            // After the view model records the quote, the input gains focus and the keyboard opens
            // so the reply can be typed at once; keyboard may be null.
            vm.quote(message)
            inputFocus.requestFocus()
            keyboard?.show()
        },
        message.id == flashed.value,
        { emoji -> vm.react(message, emoji) },
        { text ->
            readAloud(context, message, text, playScope, playing, players, preparing, container,
                state.value, companions.value, appSettings.value, askRead) { voiceHint.value = it }
        },
        {
            // In selection mode, favoriting applies to every selected message that is loaded, not
            // just this row.
            val targets = if (selecting.value) {
                state.value.messages.filter { m -> m.id in selected.value }
            } else listOf(message)
            // Cleared in the completion callback, which also shows the hint and leaves selection
            // mode.
            savingFavorite.value = true
            favoriteMessages(container, targets) { hint ->
                savingFavorite.value = false
                voiceHint.value = hint
                selecting.value = false
                selected.value = emptySet()
            }
        },
        {
            // Entering selection mode stops input and playback first.
            focusManager.clearFocus(force = true)
            keyboard?.hide()
            playing.value = null
            // The job and player are cancelled, stopped, released and nulled, so the next playback
            // starts with a fresh player.
            preparing[0]?.cancel(); preparing[0] = null
            players[0]?.stop(); players[0]?.release(); players[0] = null
            drawerOpen.value = false
            // Selection starts with just this message.
            selected.value = setOf(message.id)
            selecting.value = true
        },
        if (!state.value.replying && !editSaving.value && MessageEdits.eligible(message)) {
            {
                // The draft is saved before it is replaced by the message text, so it can be
                // restored when editing ends. This action is offered only while no reply or edit
                // save is running and the message is eligible; otherwise null hides it.
                beforeEditInput.value = input.text
                editingMessage.value = message
                input.replace(message.content)
                editProblem.value = null
                drawerOpen.value = false
            }
        } else null,
        messageVersions[message.id]
            ?.takeIf { editingMessage.value == null }
            ?.let { entity ->
                {
                    // The version picker is offered only when the message has a version record and
                    // no edit is in progress.
                    keyboard?.hide()
                    versionPicker.value = entity.id
                }
            },
        !state.value.replying,
        appSettings.value.showTokenUsage,
        letterMap[message.letterId],
        {
            // A missing letterId becomes 0. The preview text is read from the current state,
            // newlines become spaces, and it is cut to 80 characters, so a 100-character message
            // keeps its first 80.
            letterLaunch.value = LetterLaunch(
                LetterOpenRef(message.letterId ?: 0L, message.id),
                state.value.messages.find { m -> m.id == message.id }?.content.orEmpty()
                    .replace("\n", " ").take(80),
            )
        },
        if (message.role == "user") state.value.userName.takeIf { it.isNotBlank() } ?: "我"
        else state.value.aiName,
        onAnswerSecret = SecretAnswerHandler(vm, message),
        companionId = state.value.companionId,
        onAcceptInvite = ListenTogetherInviteHandler(vm, message, container, scope, askMusic, voiceHint),
        onDeclineInvite = DeclineListenTogetherInvite(vm, message),
    )
}
