package com.ixlavio.cleos.ui.letters

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.ai.LetterTiming
import com.ixlavio.cleos.ai.ReplyWhen
import com.ixlavio.cleos.data.db.LetterEntity
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * One letter that is not an instant one: a draft to the current companion (id 0 starts one),
 * saved as it is typed and sent with a reply time, or a letter to read (reading marks it read).
 */
class LetterViewModel(private val container: AppContainer, private val id: Long) : ViewModel() {
    var letter by mutableStateOf<LetterEntity?>(null)
        private set
    var loaded by mutableStateOf(false)
        private set
    var companionId by mutableLongStateOf(0L)
        private set
    val editable: Boolean get() = loaded && letter?.draft != false
    private var typed by mutableStateOf("")
    private val saving = Mutex()
    private var autosave: Job? = null

    /** The draft's text; each change is saved a moment later. */
    var text: String
        get() = typed
        set(value) {
            typed = value
            autosave?.cancel()
            autosave = viewModelScope.launch { delay(600); save() }
        }

    init {
        viewModelScope.launch { load() }
    }

    suspend fun load() {
        val row = if (id > 0) container.db.letters().get(id) else null
        companionId = row?.companionId ?: container.companions.current().id
        if (row != null && row.author == "ai" && row.readAt == null) container.db.letters().markRead(row.id, System.currentTimeMillis())
        letter = row
        typed = row?.content.orEmpty()
        loaded = true
    }

    /** Stores the text in the draft, making the draft on the first words. */
    suspend fun save(): LetterEntity? = saving.withLock {
        val current = letter
        if (current != null && !current.draft) return current
        if (current == null && typed.isBlank()) return null
        val next = current?.copy(content = typed)
            ?: LetterEntity(companionId = companionId, author = "me", content = typed, createdAt = System.currentTimeMillis())
        if (current == null) letter = next.copy(id = container.db.letters().insert(next)) else container.db.letters().update(next).also { letter = next }
        letter
    }

    /** Sends the draft; the companion's reply is written now and arrives at [reply]'s time. */
    fun send(reply: ReplyWhen, onDone: () -> Unit) {
        autosave?.cancel()
        viewModelScope.launch {
            val draft = save() ?: return@launch
            val now = System.currentTimeMillis()
            container.db.letters().update(draft.copy(deliverAt = now, replyDueAt = LetterTiming.dueAt(reply, now)))
            container.letters.tick()
            onDone()
        }
    }

    fun delete(onDone: () -> Unit) {
        autosave?.cancel()
        viewModelScope.launch {
            letter?.let { container.letters.delete(it.id) }
            onDone()
        }
    }
}
