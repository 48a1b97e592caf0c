package com.ixlavio.cleos.ui.todo

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.TaPhoneProfiles
import com.ixlavio.cleos.data.db.TodoEntity
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class TodoViewModel(private val c: AppContainer) : ViewModel() {
    val state: StateFlow<TodoState> = c.db.todos().observeAll().map { list ->
        TodoState(
            list.filter { !it.done }.sortedWith(compareBy<TodoEntity>(
                { it.dueDay ?: Long.MAX_VALUE },
                { it.createdAt },
            )),
            list.filter { it.done }.sortedByDescending { it.doneAt ?: 0L },
            true,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), TodoState())

    /**
     * Returns silently for a null or non-positive id. A missing companion or blank name falls back
     * to "TA", and the summary lambda is built from that resolved name.
     */
    private suspend fun recordTaPhoneTodo(ownerCompanionId: Long?, kind: String, summary: (String) -> String) {
        if (ownerCompanionId == null || ownerCompanionId <= 0L) return
        val taName = c.db.companions().get(ownerCompanionId)?.name?.trim()?.ifEmpty { null } ?: "TA"
        val userName = c.settings.current().userName.trim().ifEmpty { "对方" }
        c.worldActivity.recordPublic(
            0L,
            userName,
            kind,
            summary(taName),
        )
    }

    fun add(todo: TodoEntity, ownerCompanionId: Long? = null) {
        c.appScope.launch {
            // createdAt is overwritten with the insert time, and the returned row id is what gets
            // recorded as owned.
            val id = c.db.todos().insert(todo.copy(createdAt = System.currentTimeMillis()))
            if (ownerCompanionId != null && ownerCompanionId > 0L) {
                c.settings.update { s ->
                    val cur = TaPhoneProfiles.forTa(s.taPhones, ownerCompanionId)
                    // Adding to the map replaces any previous profile stored under the same id
                    // string.
                    s.copy(taPhones = s.taPhones + (ownerCompanionId.toString() to cur.addOwnedTodo(id)))
                }
                recordTaPhoneTodo(ownerCompanionId, "phone_todo_add") { taName ->
                    "在${taName}的手机待办添加了「${todo.title.trim().take(24)}」"
                }
            }
        }
    }

    fun toggle(todo: TodoEntity, ownerCompanionId: Long? = null) {
        c.appScope.launch {
            // doneAt is stamped on completion and cleared on reopening, which feeds the done-list
            // ordering above.
            val nextDone = !todo.done
            c.db.todos().upsert(
                todo.copy(done = nextDone, doneAt = if (nextDone) System.currentTimeMillis() else null)
            )
            recordTaPhoneTodo(ownerCompanionId, "phone_todo_toggle") { taName ->
                val verb = if (nextDone) "勾选完成了" else "取消勾选了"
                "$verb${taName}手机里的待办「${todo.title.trim().take(24)}」"
            }
        }
    }

    fun save(todo: TodoEntity, ownerCompanionId: Long? = null) {
        c.appScope.launch {
            c.db.todos().upsert(todo)
            recordTaPhoneTodo(ownerCompanionId, "phone_todo_edit") { taName ->
                "修改了${taName}手机里的待办「${todo.title.trim().take(24)}」"
            }
        }
    }

    fun delete(todo: TodoEntity, ownerCompanionId: Long? = null) {
        c.appScope.launch {
            c.db.todos().delete(todo)
            if (ownerCompanionId != null && ownerCompanionId > 0L) {
                c.settings.update { s ->
                    val cur = TaPhoneProfiles.forTa(s.taPhones, ownerCompanionId)
                    s.copy(taPhones = s.taPhones + (ownerCompanionId.toString() to cur.removeOwnedTodo(todo.id)))
                }
                recordTaPhoneTodo(ownerCompanionId, "phone_todo_delete") { taName ->
                    "删掉了${taName}手机里的待办「${todo.title.trim().take(24)}」"
                }
            }
        }
    }

    fun restore(todo: TodoEntity, ownerCompanionId: Long? = null) {
        c.appScope.launch {
            c.db.todos().upsert(todo)
            // The owned set is linked only when the restored row already has a positive id,
            // because the upsert result is not used here.
            if (ownerCompanionId != null && ownerCompanionId > 0L && todo.id > 0L) {
                c.settings.update { s ->
                    val cur = TaPhoneProfiles.forTa(s.taPhones, ownerCompanionId)
                    s.copy(taPhones = s.taPhones + (ownerCompanionId.toString() to cur.addOwnedTodo(todo.id)))
                }
                recordTaPhoneTodo(ownerCompanionId, "phone_todo_add") { taName ->
                    "恢复了${taName}手机里的待办「${todo.title.trim().take(24)}」"
                }
            }
        }
    }
}
