/*
 * Sends the dialog's instant letter by saving the draft, choosing a conversation and passing the
 * letter to c.instantLetters. The conversation comes from targetConversation, then the companion's
 * latest one, then a newly inserted one. The choice is written back so later sends reuse it. Any
 * failure keeps the draft and puts its message in problem, and busy is cleared in every case.
 */
package com.ixlavio.cleos.ui.letters

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.db.ConversationEntity
import com.ixlavio.cleos.data.db.LetterEntity
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.CancellationException

internal suspend fun sendInstantLetter(
    c: AppContainer,
    companionId: Long,
    onSent: () -> Unit,
    onDismiss: () -> Unit,
    lock: Mutex,
    editable: Boolean,
    row: MutableState<LetterEntity?>,
    finished: MutableState<Boolean>,
    title: MutableState<String>,
    text: MutableState<String>,
    targetConversation: MutableState<Long?>,
    ownerCreatedAt: MutableLongState,
    problem: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // A null result from the save aborts through error, and that message reaches problem.
        val saved = instantLetterDialogSave(
            lock,
            editable,
            c,
            companionId,
            row,
            finished,
            title,
            text,
        ) ?: error("草稿还没准备好")
        val targetId = targetConversation.value
            ?: c.db.conversations().latestFor(companionId)?.id
            ?: run {
                val now = System.currentTimeMillis()
                c.db.conversations().insert(
                    ConversationEntity(
                        companionId = companionId,
                        title = "聊天",
                        createdAt = now,
                        updatedAt = now,
                    )
                )
            }
        targetConversation.value = targetId
        val outcome = c.instantLetters.send(
            id = saved.id,
            owner = companionId,
            ownerCreatedAt = ownerCreatedAt.longValue,
            conversationId = targetId,
        )
        finished.value = true
        // Only a freshly sent letter gets answered in the target conversation.
        if (outcome.fresh) c.chat.answerLetter(targetId)
        // onSent runs before onDismiss, and only once the send and any answer request have
        // succeeded.
        onSent()
        onDismiss()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        problem.value = e.message ?: "没有寄出，草稿仍保留"
    } finally {
        busy.value = false
    }
}
