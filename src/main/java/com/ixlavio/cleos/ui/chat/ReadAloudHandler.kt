/*
 * Binds one message to the shared readAloud function so a row can hold a one-argument callback;
 * this handler only keeps references to state holders the caller owns and shares with other
 * handlers.
 */
package com.ixlavio.cleos.ui.chat

import android.content.Context
import android.media.MediaPlayer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.MessageEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Reads the given text of a message aloud through the shared [readAloud] flow. */
private class ReadAloudHandler(
    private val m: MessageEntity,
    private val context: Context,
    private val preparing: Array<Job?>,
    private val playScope: CoroutineScope,
    private val playing: MutableState<String?>,
    private val player: Array<MediaPlayer?>,
    private val state: State<ChatUiState>,
    private val askRead: MutableState<Boolean>,
    private val companions: State<List<CompanionEntity>>,
    private val appSettings: State<AppSettings>,
    private val voiceHint: MutableState<String?>,
    private val c: AppContainer,
) : (String) -> Unit {
    /**
     * The arguments follow readAloud's own order, with the message id and the given text last;
     * unlike the play handler it also passes context, chat state, the ask-read flag and
     * companions.
     */
    override fun invoke(it: String) = readAloud(
        context, preparing, playScope, playing, player, state, askRead, companions, appSettings,
        voiceHint, c, m.id, it,
    )
}
