package com.ixlavio.cleos.ui.chat

import android.media.MediaPlayer

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.ixlavio.cleos.data.db.MessageEntity

import kotlinx.coroutines.Job

/**
 * The select-text action: stops any live read-aloud first, closes the drawer, drops the keyboard
 * and focus, then starts selecting with just this message.
 */
private class StopAndSelectAction(
    private val keyboard: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val m: MessageEntity,
    private val preparing: Array<Job?>,
    private val player: Array<MediaPlayer?>,
    private val playing: MutableState<String?>,
    private val drawerOpen: MutableState<Boolean>,
    private val selected: MutableState<Set<Long>>,
    private val selecting: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Playback and any pending preparation stop first, so nothing keeps reading aloud once
        // selection mode starts.
        stopPlaying(preparing, player, playing)
        drawerOpen.value = false
        keyboard?.hide()
        focusManager.clearFocus()
        // The selection is replaced, not extended: it holds exactly this message before selecting
        // turns on.
        selected.value = setOf(m.id)
        selecting.value = true
    }
}
