package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Book
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.ai.GroupVoiceDraft
import com.ixlavio.cleos.data.db.StickerEntity
import com.ixlavio.cleos.glass.Backdrop
import com.ixlavio.cleos.glass.GlassIconButton
import kotlinx.coroutines.CoroutineScope

/**
 * Lays out the three glass buttons of the group top bar. Only the call button is gated, on the
 * loaded flag and on no send, attach, record or transcribe being in progress; the notebook and
 * member buttons stay usable at any time.
 */
@Composable
private fun RowScope.groupTopBarActions(
	callPicker: MutableState<Boolean>, page: Backdrop,
	busy: Boolean, recording: GroupRecording,
	transcribing: Boolean, availableMembers: Set<Long>,
	memoriesOpen: MutableState<Boolean>, problem: MutableState<String?>,
	loaded: MutableState<Boolean>,
	posting: MutableState<Boolean>, attaching: MutableState<Boolean>,
	details: MutableState<Boolean>,
) {
	Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
		GlassIconButton(
			Icons.Rounded.Call,
			"\u7fa4\u8bed\u97f3\u901a\u8bdd",
			remember(callPicker) { { problem.value = null; callPicker.value = true } },
			page,
			// A group call needs at least two members to pick from
			enabled = loaded.value &&
					!busy && !recording.recording &&
					!posting.value && !attaching.value &&
					!transcribing &&
					availableMembers.size >= 2,
		)
		GlassIconButton(
			Icons.Rounded.Book,
			"\u7fa4\u5185\u5c0f\u672c\u672c",
			remember(memoriesOpen) { { problem.value = null; memoriesOpen.value = true } },
			page,
		)
		// The lambda is remembered with no keys, so it keeps writing to the details state it was
		// first given.
		GlassIconButton(
			Icons.Rounded.Groups,
			"\u7fa4\u804a\u6210\u5458",
			remember { { details.value = true } },
			page,
		)
	}
}

/**
 * Kotlin's list minus element drops only the first match, so a duplicated id would need two calls;
 * an id not in the list leaves the contents unchanged.
 */
private fun removeMentionAction(id: Long, mentions: MutableState<List<Long>>) {
	mentions.value = mentions.value - id
}

private fun stopPlayback(
	playback: GroupPlayback,
	c: AppContainer,
	groupId: Long,
	voice: GroupVoiceDraft,
	generation: State<Long>,
	scope: CoroutineScope,
	problem: MutableState<String?>,
) {
	// The local player is stopped at once, and then the replay request runs through act with the
	// current generation, so any failure goes to problem.
	playback.stop()
	act(scope, problem) {
		c.groupVoice.replay(groupId, voice, generation.value)
	}
}

private fun sendOrCancel(
	busy: Boolean,
	canSend: Boolean,
	c: AppContainer,
	groupId: Long,
	scope: CoroutineScope,
	problem: MutableState<String?>,
	draftVoice: GroupVoiceDraft,
	list: LazyListState,
	posting: MutableState<Boolean>,
	draft: MutableState<String>,
	mentions: MutableState<List<Long>>,
	voiceText: MutableState<String>,
	trayOpen: MutableState<Boolean>,
) {
	// A busy group turns the button into a stop for all group voice; when not busy and nothing can
	// be sent, the tap does nothing.
	if (busy) act(scope, problem) { c.groupVoice.stopAll(groupId) }
	else if (canSend) act(scope, problem) {
		// Posting is set inside the coroutine, and the finally resets it even if send throws, so
		// the controls it disables come back on.
		posting.value = true
		try {
			c.groupMessages.send(groupId, draft.value, mentions.value, draftVoice)
			// These resets run only after send returns normally, so a thrown failure keeps the
			// typed text, mentions and voice text.
			draft.value = ""
			mentions.value = emptyList()
			voiceText.value = ""
			trayOpen.value = false
			list.animateScrollToItem(0)
		} finally {
			posting.value = false
		}
	}
}

private fun toggleDrawer(
	keyboard: SoftwareKeyboardController?,
	focusManager: FocusManager,
	drawerOpen: MutableState<Boolean>,
	trayOpen: MutableState<Boolean>,
) {
	drawerOpen.value = !drawerOpen.value
	// The tray is closed on every toggle, opening or closing. Keyboard and focus are cleared only
	// when the drawer opens.
	trayOpen.value = false
	if (drawerOpen.value) {
		keyboard?.hide()
		focusManager.clearFocus()
	}
}

@Composable
private fun ColumnScope.GroupDrawerHost(
	drawerProgress: State<Float>,
	drawerOpen: MutableState<Boolean>,
	groupId: Long,
	busy: Boolean,
	transcribing: Boolean,
	recording: GroupRecording,
	scope: CoroutineScope,
	c: AppContainer,
	mentions: MutableState<List<Long>>,
	generation: State<Long>,
	stickers: State<List<StickerEntity>>,
	loaded: MutableState<Boolean>,
	posting: MutableState<Boolean>,
	attaching: MutableState<Boolean>,
	problem: MutableState<String?>,
) {
	StickerDrawerReveal(
		drawerOpen.value,
		drawerProgress,
	) {
		// Rebuilt whenever the group or the sticker generation changes
		key(groupId, generation.value) {
			GroupStickerDrawer(
				stickers = stickers.value,
				enabled = loaded.value &&
						!busy &&
						!posting.value &&
						!attaching.value &&
						!transcribing &&
						!recording.recording,
				onSend = remember(scope, c, groupId, mentions, generation) {
					{ sticker: StickerEntity -> act(scope, problem) {
							// Usage is recorded before sending, so it counts even when the send
							// then fails.
							c.stickers.recordUsed(sticker)
							// For sticker id 7 and mentions [3, 5], the text is
							// "[CLEO_STICKER:7][CLEO_MENTIONS:3,5]". With no mentions it ends in
							// "[CLEO_MENTIONS:]".
							if (!c.groupMessages.send(
									groupId,
									"[CLEO_STICKER:${sticker.id}]" + "[CLEO_MENTIONS:${mentions.value.joinToString(",")}]"
								)
							) {
								// A false result from send throws here, which skips the mention
								// reset below.
								error("\u8282\u70b9\u4e0d\u80fd\u53d1\u8868\u60c5\u5305")
							}
							// Mentions are cleared only after a successful sticker send.
							mentions.value = emptyList()
						} }
				},
				onProblem = remember { { text: String -> problem.value = text } }
			)
		}
	}
}
