package com.ixlavio.cleos.ui.letters

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.InstantLetterData
import com.ixlavio.cleos.data.db.LetterEntity
import com.ixlavio.cleos.ui.common.appContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * An instant letter on its paper: the user's draft to edit, change the envelope of and send into
 * [conversationId] (else the companion's latest chat), or a sent letter to read and favorite.
 * [letterId] 0 opens the companion's draft, making one when there is none.
 */
@Composable
fun InstantLetterDialog(companionId: Long, letterId: Long, onDismiss: () -> Unit, conversationId: Long? = null, onSent: () -> Unit = {}) {
    val c = appContainer()
    val scope = rememberCoroutineScope()
    val row = remember { mutableStateOf<LetterEntity?>(null) }
    val finished = remember { mutableStateOf(false) }
    val title = remember { mutableStateOf("") }
    val text = remember { mutableStateOf("") }
    val lock = remember { Mutex() }
    val targetConversation = remember { mutableStateOf(conversationId) }
    val ownerCreatedAt = remember { mutableLongStateOf(0L) }
    val problem = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val picking = remember { mutableStateOf(false) }
    LaunchedEffect(companionId, letterId) {
        runCatching {
            ownerCreatedAt.longValue = c.db.companions().get(companionId)?.createdAt ?: 0L
            val letter = if (letterId > 0) c.db.letters().get(letterId) else c.instantLetters.draft(companionId)
            if (letter != null && letter.author == "ai" && letter.readAt == null) c.db.letters().markRead(letter.id, System.currentTimeMillis())
            title.value = letter?.title.orEmpty()
            text.value = letter?.content.orEmpty()
            row.value = letter
        }.onFailure { problem.value = it.message }
    }
    val letter = row.value
    val editable = letter?.draft == true
    DisposableEffect(editable) { InstantLetterDialogOnDispose(editable, c, row, finished, title, text, lock, companionId) }
    val dismiss = remember(editable) { CloseInstantLetterAction(editable, onDismiss, c, busy, finished, row, lock, companionId, title, text, problem) }
    val theme = InstantLetterData.theme(letter?.envelope) ?: InstantLetterData.defaultEnvelope
    val ink = Color(theme.ink)
    fun act(work: suspend () -> Unit) {
        if (busy.value) return
        busy.value = true
        problem.value = null
        scope.launch { work() }
    }
    Dialog(onDismissRequest = dismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().systemBarsPadding().padding(16.dp).clip(RoundedCornerShape(20.dp))
            .background(Color(theme.paper)).letterPaper(theme).padding(22.dp)) {
            val style = TextStyle(color = ink, fontFamily = FontFamily.Serif, fontSize = 17.sp, lineHeight = 29.sp)
            if (editable) {
                BasicTextField(title.value, { title.value = it }, Modifier.fillMaxWidth(), textStyle = style.copy(fontWeight = FontWeight.Medium),
                    singleLine = true, cursorBrush = SolidColor(ink),
                    decorationBox = { inner -> Box { if (title.value.isEmpty()) Text("标题（可不写）", style = style.copy(color = ink.copy(alpha = .4f))); inner() } })
                BasicTextField(text.value, { text.value = it }, Modifier.fillMaxWidth().weight(1f).padding(top = 12.dp), textStyle = style,
                    cursorBrush = SolidColor(ink),
                    decorationBox = { inner -> Box { if (text.value.isEmpty()) Text("想对 TA 说的话……", style = style.copy(color = ink.copy(alpha = .4f))); inner() } })
            } else {
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    if (letter != null && letter.title.isNotBlank()) Text(letter.title, style = style.copy(fontWeight = FontWeight.Medium))
                    Text(letter?.content.orEmpty(), style = style, modifier = Modifier.padding(top = 12.dp))
                }
            }
            problem.value?.let { Text(it, color = Color(0xFFB3261E), fontSize = 13.sp) }
            if (notice.value.isNotEmpty()) Text(notice.value, color = ink.copy(alpha = .7f), fontSize = 13.sp)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                if (editable) {
                    TextButton({ picking.value = true }, enabled = !busy.value) { Text("换信封", color = ink) }
                    TextButton({ act { sendInstantLetter(c, companionId, onSent, onDismiss, lock, editable, row, finished, title, text,
                        targetConversation, ownerCreatedAt, problem, busy) } }, enabled = !busy.value) { Text("寄出", color = ink) }
                } else if (letter != null) {
                    TextButton({ act { favoriteInstantLetter(c, row, notice, problem, busy) } }, enabled = !busy.value) { Text("收藏", color = ink) }
                }
                TextButton(dismiss, enabled = !busy.value) { Text("关闭", color = ink) }
            }
        }
    }
    if (picking.value) {
        EnvelopeThemePicker(selected = theme, onPick = { picked ->
            picking.value = false
            act { swapEnvelope(c, companionId, picked, row, problem, busy) }
        }, onDismiss = { picking.value = false })
    }
}

/** Closes the dialog: a draft is saved first, or deleted when empty; a failed save keeps it open. */
internal fun close(
    editable: Boolean,
    onDismiss: () -> Unit,
    container: AppContainer,
    busy: MutableState<Boolean>,
    finished: MutableState<Boolean>,
    row: MutableState<LetterEntity?>,
    lock: Mutex,
    companionId: Long,
    title: MutableState<String>,
    text: MutableState<String>,
    problem: MutableState<String?>,
) {
    val r = row.value
    if (!editable || finished.value || r == null) return onDismiss()
    if (busy.value) return
    busy.value = true
    container.appScope.launch {
        val saved = saveOrDeleteLocked(lock, r, companionId, title.value, text.value, container)
        withContext(Dispatchers.Main) {
            busy.value = false
            saved.onSuccess { onDismiss() }.onFailure { problem.value = it.message ?: "草稿没有存好" }
        }
    }
}

/** Saves the draft before it is sent; null when there is no draft to send, or it was empty and is deleted. */
internal suspend fun instantLetterDialogSave(
    lock: Mutex,
    editable: Boolean,
    c: AppContainer,
    companionId: Long,
    row: MutableState<LetterEntity?>,
    finished: MutableState<Boolean>,
    title: MutableState<String>,
    text: MutableState<String>,
): LetterEntity? {
    val r = row.value ?: return null
    if (!editable || finished.value) return null
    // An empty draft is deleted: the row then holds nothing, so the editor stops acting on it.
    val saved = saveOrDeleteLocked(lock, r, companionId, title.value, text.value, c).getOrElse { return null } as? LetterEntity
    row.value = saved
    return saved
}
