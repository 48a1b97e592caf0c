package com.ixlavio.cleos.ui.chat

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.ai.Sentences
import com.ixlavio.cleos.ai.Speech
import com.ixlavio.cleos.ai.TaVoices
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.FavoriteContent
import com.ixlavio.cleos.data.MessageAudios
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.MessageEntity
import java.io.File
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Plays the voice clip of [message]; tapping the clip that plays stops it. The chat's form of the
 * favorites' `play` and the group chat's [rememberGroupPlayback]: slot 0 holds the one player, and
 * [playing] the clip's stored string, which the bubble compares with `message.audio`.
 * Nothing stores whether a voice message was heard, so [autoCompanionName], [signatureOnly],
 * [savePlayed] and [markRead] change nothing here.
 */
fun playVoice(
    message: MessageEntity,
    scope: CoroutineScope,
    playing: MutableState<String?>,
    players: Array<MediaPlayer?>,
    preparing: Array<Job?>,
    container: AppContainer,
    autoCompanionName: String? = null,
    signatureOnly: Boolean,
    savePlayed: Boolean,
    markRead: Boolean,
    onHint: (String) -> Unit,
) {
    val same = playing.value == message.audio
    stopPlaying(preparing, players, playing)
    val audio = MessageAudios.decode(message.audio)
    if (same || audio == null) return
    val player = MediaPlayer()
    try {
        player.setDataSource(container.images.file(audio.file).path)
        player.setOnCompletionListener { stopPlaying(preparing, players, playing) }
        player.prepare()
        player.start()
    } catch (e: Exception) {
        player.release()
        onHint("这段语音放不出来")
        return
    }
    players[0] = player
    playing.value = message.audio
}

/**
 * Reads [text] of [message] aloud in the voice of the chat's companion, piece by piece; a second
 * tap on the same message stops it. Without a voice set up, [askRead] asks for one instead.
 */
fun readAloud(
    context: Context,
    message: MessageEntity,
    text: String,
    scope: CoroutineScope,
    playing: MutableState<String?>,
    players: Array<MediaPlayer?>,
    preparing: Array<Job?>,
    container: AppContainer,
    state: ChatUiState,
    companions: List<CompanionEntity>,
    settings: AppSettings,
    askRead: MutableState<Boolean>,
    onHint: (String) -> Unit,
) {
    val ta = companions.firstOrNull { it.id == state.companionId }
    val voice = ta?.let { TaVoices.effective(settings, it) } ?: settings
    if (playing.value != "read-${message.id}" && !Speech.ready(voice)) {
        askRead.value = true
        return
    }
    read("read-${message.id}", text, File(context.cacheDir, "read-aloud"), voice, scope, playing, players, preparing, container, onHint)
}

/** [readAloud] as the chat tab's handlers call it, with the tab's states and the message's id. */
fun readAloud(
    context: Context,
    preparing: Array<Job?>,
    scope: CoroutineScope,
    playing: MutableState<String?>,
    player: Array<MediaPlayer?>,
    state: State<ChatUiState>,
    askRead: MutableState<Boolean>,
    companions: State<List<CompanionEntity>>,
    appSettings: State<AppSettings>,
    voiceHint: MutableState<String?>,
    c: AppContainer,
    messageId: Long,
    text: String,
) {
    val message = state.value.messages.firstOrNull { it.id == messageId } ?: return
    readAloud(context, message, text, scope, playing, player, preparing, c, state.value, companions.value,
        appSettings.value, askRead) { voiceHint.value = it }
}

/**
 * Reads [text] aloud in the shared voice of the settings. Which side wrote it ([assistant]) picks
 * no other voice: without the conversation there is no companion to take one from.
 */
fun play(
    preparing: Array<Job?>,
    scope: CoroutineScope,
    playing: MutableState<String?>,
    player: Array<MediaPlayer?>,
    c: AppContainer,
    appSettings: State<AppSettings>,
    voiceHint: MutableState<String?>,
    text: String,
    assistant: Boolean,
) {
    if (playing.value != "read-text-$text" && !Speech.ready(appSettings.value)) {
        voiceHint.value = "先在设置里选好声音平台和音色，才能朗读"
        return
    }
    read("read-text-$text", text, File(c.application.cacheDir, "read-aloud"), appSettings.value, scope, playing, player,
        preparing, c) { voiceHint.value = it }
}

/** Stops what plays; unless that was [key] itself, reads [text] sentence by sentence under [key]. */
private fun read(
    key: String,
    text: String,
    dir: File,
    voice: AppSettings,
    scope: CoroutineScope,
    playing: MutableState<String?>,
    players: Array<MediaPlayer?>,
    preparing: Array<Job?>,
    container: AppContainer,
    onHint: (String) -> Unit,
) {
    val same = playing.value == key
    stopPlaying(preparing, players, playing)
    val cut = Sentences()
    val parts = Speech.ReadParts(cut.add(text) + listOfNotNull(cut.end()))
    if (same || parts.pieces.isEmpty()) return
    playing.value = key
    preparing[0] = scope.launch {
        try {
            coroutineScope { readAloudParts(parts, container, voice, dir, players) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onHint("朗读没有成功：" + (e.message ?: "声音平台没有回应"))
        }
        // A stop or another reading cancels this job before it gets here.
        if (playing.value == key) stopPlaying(preparing, players, playing)
    }
}

/** Plays [file] and returns once it has played to the end; [onPlayer] gets the player as it starts. */
suspend fun playToEnd(file: File, onPlayer: (MediaPlayer) -> Unit) {
    val player = MediaPlayer()
    try {
        player.setDataSource(file.path)
        player.prepare()
    } catch (e: Exception) {
        player.release()
        throw e
    }
    // From here on the player is the holder's: it is stopped and released through the slot it went to.
    suspendCancellableCoroutine { done ->
        player.setOnCompletionListener { if (done.isActive) done.resume(Unit) }
        player.setOnErrorListener { _, what, _ ->
            if (done.isActive) done.resumeWithException(IOException("播放出错（$what）"))
            true
        }
        onPlayer(player)
        player.start()
    }
}

/** Saves [targets] as one favorite; [onDone] gets the hint to show. */
fun favoriteMessages(container: AppContainer, targets: List<MessageEntity>, onDone: (String) -> Unit) {
    val picked = targets.filter { FavoriteContent.eligible(it) }
    if (picked.isEmpty()) {
        onDone("没有可以收藏的内容")
        return
    }
    container.appScope.launch(Dispatchers.Main) {
        val hint = try {
            container.favorites.save(picked.first().conversationId, picked.map { it.id }.toSet())
            "已收藏"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            "收藏没有成功：" + (e.message ?: "请稍后再试")
        }
        onDone(hint)
    }
}

/** Saves the messages [ids] of the chat as one favorite, then leaves selection mode. */
fun saveFavorite(
    c: AppContainer,
    state: State<ChatUiState>,
    savingFavorite: MutableState<Boolean>,
    voiceHint: MutableState<String?>,
    selecting: MutableState<Boolean>,
    selected: MutableState<Set<Long>>,
    ids: Set<Long>,
) {
    savingFavorite.value = true
    favoriteMessages(c, state.value.messages.filter { it.id in ids }) { hint ->
        savingFavorite.value = false
        voiceHint.value = hint
        selecting.value = false
        selected.value = emptySet()
    }
}
