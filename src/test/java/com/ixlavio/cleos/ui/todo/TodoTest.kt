package com.ixlavio.cleos.ui.todo

import androidx.compose.material3.SnackbarHostState
import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.ai.CalEvent
import com.ixlavio.cleos.data.db.TodoEntity
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TodoTest {
    private val c = ApplicationProvider.getApplicationContext<CleosApp>().container

    private suspend fun todos(until: (List<TodoEntity>) -> Boolean) =
        withTimeout(5_000) { c.db.todos().observeAll().first(until) }

    @Test
    fun todoAddedCompletedDeletedAndUndone() = runBlocking {
        val vm = TodoViewModel(c)
        vm.add(TodoEntity(title = "交作业", dueDay = 20_000L, createdAt = 0L))
        val added = todos { it.isNotEmpty() }.single()
        vm.toggle(added)
        val done = todos { it.single().done }.single()
        assertTrue(done.doneAt != null)

        val snackbar = SnackbarHostState()
        deleteWithUndo(vm, null, CoroutineScope(Dispatchers.Default), snackbar, done)
        todos { it.isEmpty() }
        withTimeout(5_000) { while (snackbar.currentSnackbarData == null) delay(10) }
        snackbar.currentSnackbarData!!.performAction()
        assertEquals(done, todos { it.isNotEmpty() }.single())
    }

    @Test
    fun agendaPutsCalendarEventsBeforeTheDaysTodos() {
        val day = LocalDate.of(2026, 12, 17)
        val noon = day.atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli()
        val midnight = day.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
        val timed = CalEvent(1, "上课", noon, noon + 3_600_000, false, "")
        val allDay = CalEvent(2, "生日", midnight, midnight + 86_400_000, true, "")
        val elsewhere = CalEvent(3, "明天", midnight + 86_400_000, midnight + 90_000_000, false, "")
        val open = TodoEntity(id = 1, title = "买花", dueDay = day.toEpochDay(), createdAt = 2)
        val finished = TodoEntity(id = 2, title = "订蛋糕", dueDay = day.toEpochDay(), done = true, createdAt = 1)
        val undated = TodoEntity(id = 3, title = "随便", createdAt = 0)

        val items = TodoAgenda.items(day, ZoneOffset.UTC, listOf(finished, undated, open), listOf(timed, elsewhere, allDay))

        assertEquals(
            listOf(AgendaItem.Event(allDay), AgendaItem.Event(timed), AgendaItem.Task(open), AgendaItem.Task(finished)),
            items,
        )
    }
}
