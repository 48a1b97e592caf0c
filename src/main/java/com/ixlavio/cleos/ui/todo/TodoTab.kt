package com.ixlavio.cleos.ui.todo

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixlavio.cleos.ai.CalEvent
import com.ixlavio.cleos.data.TaPhoneProfiles
import com.ixlavio.cleos.data.db.TodoEntity
import com.ixlavio.cleos.glass.GlassIconButton
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.Dates
import com.ixlavio.cleos.ui.common.GlassChip
import com.ixlavio.cleos.ui.common.GlassPage
import com.ixlavio.cleos.ui.common.GlassTopBar
import com.ixlavio.cleos.ui.common.TabScrollColumn
import com.ixlavio.cleos.ui.common.appContainer
import com.ixlavio.cleos.ui.common.appViewModel
import com.ixlavio.cleos.ui.common.systemMotionEnabled
import com.ixlavio.cleos.ui.records.LocalRecordCalendar
import com.ixlavio.cleos.ui.records.RecordViewButton
import com.ixlavio.cleos.ui.records.recordTopBarHeight
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One row of a day's agenda: a phone-calendar event or a todo due that day. */
sealed interface AgendaItem {
    data class Event(val event: CalEvent) : AgendaItem
    data class Task(val todo: TodoEntity) : AgendaItem
}

/** A todo just ticked off, kept on screen until its leave animation ends. */
data class LeavingTodo(val todo: TodoEntity)

/** Deletes [todo] and offers 撤销 in [snackbar]; undo puts the same row back. */
fun deleteWithUndo(
    vm: TodoViewModel,
    scopeCompanionId: Long?,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    todo: TodoEntity,
) {
    vm.delete(todo, scopeCompanionId)
    scope.launch {
        snackbar.currentSnackbarData?.dismiss()
        val result = snackbar.showSnackbar("已删除「${todo.title.take(16)}」", "撤销", duration = SnackbarDuration.Short)
        if (result == SnackbarResult.ActionPerformed) vm.restore(todo, scopeCompanionId)
    }
}

/** 待办: an Agenda page (calendar + the picked day's events and todos) and an All page.
 *  [filterTaId] -1 is my phone, a TA id that TA's phone; the todos shown follow [TaPhoneProfiles.filterTodos]. */
@Composable
fun TodoTab(
    bottomInset: Dp,
    onBack: (() -> Unit)? = null,
    filterTaId: Long? = null,
    customTitle: String? = null,
) {
    val c = appContainer()
    val vm = appViewModel { TodoViewModel(it) }
    val palette = LocalGlassPalette.current
    val record = LocalRecordCalendar.current
    val dates = record.dates
    val state by vm.state.collectAsStateWithLifecycle()
    val settings by c.settings.settings.collectAsStateWithLifecycle(null)
    val taPhones = settings?.taPhones.orEmpty()
    val owner = filterTaId?.takeIf { it > 0L }
    val pending = remember(state.pending, taPhones, filterTaId) { TaPhoneProfiles.filterTodos(state.pending, taPhones, filterTaId) }
    val done = remember(state.done, taPhones, filterTaId) { TaPhoneProfiles.filterTodos(state.done, taPhones, filterTaId) }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val onDelete = deleteWithUndoAction(vm, owner, scope, snackbar)
    val motion = systemMotionEnabled()
    val hiding = remember { mutableStateOf(emptySet<Long>()) }
    val leaving = remember { mutableStateOf(emptyList<LeavingTodo>()) }
    var editing by remember { mutableStateOf<TodoEntity?>(null) }
    val pager = rememberPagerState { TodoSection.entries.size }
    val zone = remember { ZoneId.systemDefault() }
    val focus = LocalDate.ofEpochDay(dates.focusEpoch)
    val shownDays = if (dates.collapsed) TodoAgenda.week(focus)
        else TodoCalendarModel.weeks(YearMonth.from(focus)).flatten().filterNotNull()
    val access = todoCalendarAccess(shownDays.first(), shownDays.last().plusDays(1), zone)

    fun toggle(todo: TodoEntity) {
        if (!todo.done) {
            // A ticked todo stays listed (struck through) while it leaves.
            leaving.value = leaving.value + LeavingTodo(todo.copy(done = true))
            scope.launch { animateRemoval(motion, todo, hiding, leaving) }
        }
        vm.toggle(todo, owner)
    }

    val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val barHeight = recordTopBarHeight()
    GlassPage(
        topBar = { page ->
            GlassTopBar(
                title = customTitle ?: "待办",
                backdrop = page,
                subtitle = if (pending.isNotEmpty()) "${pending.size} 件待完成" else null,
                leading = { if (onBack != null) GlassIconButton(Icons.AutoMirrored.Rounded.ArrowBack, "返回手机", onBack, page) },
                trailing = { RecordViewButton(page) },
                height = barHeight,
            )
            SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(bottom = bottomInset + 8.dp))
        },
    ) {
        Column(Modifier.fillMaxSize().padding(top = topInset + barHeight + 6.dp)) {
            Row(Modifier.padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TodoSection.entries.forEach { section ->
                    GlassChip(
                        text = if (section == TodoSection.Agenda) "日程" else "全部",
                        selected = pager.currentPage == section.ordinal,
                        onClick = { scope.launch { pager.animateScrollToPage(section.ordinal) } },
                    )
                }
            }
            HorizontalPager(pager, Modifier.weight(1f)) { page ->
                TabScrollColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 14.dp, top = 8.dp, end = 14.dp, bottom = bottomInset + 80.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (page == TodoSection.Agenda.ordinal) {
                        item(key = "calendar") {
                            AgendaCalendar(
                                focusDate = focus,
                                today = Dates.today(),
                                selectedLevel = if (dates.collapsed) AgendaCalendarLevel.Week else AgendaCalendarLevel.Month,
                                selectedDate = dates.day,
                                reducedMotion = !motion,
                                onFocusDateChange = dates::step,
                                onSelectDate = dates::pick,
                                onSelectedLevelChange = { dates.collapsed = it == AgendaCalendarLevel.Week },
                                todoCounts = remember(pending) { TodoCalendarModel.byDay(pending).mapValues { it.value.size } },
                            )
                        }
                        item(key = "access") { CalendarAccessRow(access) }
                        val day = dates.day ?: Dates.today()
                        val agenda = TodoAgenda.items(day, zone, pending + done, access.calEvents)
                        item(key = "day") {
                            Text("${Dates.monthDay(day)} ${Dates.weekday(day)}", color = palette.content, fontWeight = FontWeight.SemiBold)
                        }
                        if (agenda.isEmpty()) item(key = "empty") { Text("这天没有安排", color = palette.contentSecondary) }
                        items(agenda, key = { row -> when (row) { is AgendaItem.Event -> "e${row.event.id}-${row.event.begin}"; is AgendaItem.Task -> "t${row.todo.id}" } }) { row ->
                            when (row) {
                                is AgendaItem.Event -> EventRow(row.event, TodoAgenda.time(row.event, day, zone))
                                is AgendaItem.Task -> TodoRow(row.todo, false, { toggle(row.todo) }) { editing = row.todo }
                            }
                        }
                    } else {
                        item(key = "rail") { DateRail(dates.filterEpoch, pending) { dates.filterEpoch = it } }
                        item(key = "add") {
                            AddTodoField(dates.todoDraft, { dates.todoDraft = it }) { title ->
                                vm.add(TodoEntity(title = title, dueDay = TodoCalendarModel.addDay(dates.filterEpoch), createdAt = 0L), owner)
                                dates.todoDraft = ""
                            }
                        }
                        val ids = pending.map { it.id }.toSet()
                        val open = pending + leaving.value.map { it.todo }.filter { it.id !in ids }
                        items(open.filter { TodoCalendarModel.matches(it, dates.filterEpoch) }, key = { "p${it.id}" }) { todo ->
                            TodoRow(todo, todo.id in hiding.value, { toggle(todo) }) { editing = todo }
                        }
                        val finished = done.filter { it.id !in leaving.value.map { l -> l.todo.id } && TodoCalendarModel.matches(it, dates.filterEpoch) }
                        if (finished.isNotEmpty()) item(key = "doneHeader") { Text("已完成", color = palette.contentSecondary, fontSize = 13.sp) }
                        items(finished, key = { "d${it.id}" }) { todo -> TodoRow(todo, false, { toggle(todo) }) { editing = todo } }
                        if (open.isEmpty() && finished.isEmpty() && state.loaded) item(key = "none") {
                            Text("还没有待办", color = palette.contentSecondary, modifier = Modifier.padding(16.dp))
                        }
                    }
                }
            }
        }
    }

    editing?.let { todo ->
        TodoEditDialog(
            todo = todo,
            onDismiss = { editing = null },
            onSave = { vm.save(it, owner); editing = null },
            onDelete = { onDelete(todo); editing = null },
            onFocus = { draft -> c.appScope.launch { saveAndFocus(c, draft, todo) }; editing = null },
        )
    }
}

@Composable
private fun CalendarAccessRow(access: TodoCalendarAccess) {
    val palette = LocalGlassPalette.current
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (!access.canRead) TextButton(onClick = access.onGrantRead) { Text("显示手机日历") }
            TextButton(onClick = access.onPickFile, enabled = !access.busy) { Text("导入课表") }
        }
        access.notice?.let {
            Text(it, color = palette.contentSecondary, fontSize = 13.sp, modifier = Modifier.clickable(onClick = access.onDismissNotice))
        }
    }
}

@Composable
private fun DateRail(filter: Long, pending: List<TodoEntity>, onFilter: (Long) -> Unit) {
    val days = remember(pending) { TodoCalendarModel.byDay(pending).keys.sorted() }
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        GlassChip("全部", filter == TodoCalendarModel.ALL, { onFilter(TodoCalendarModel.ALL) }, compact = true)
        GlassChip("未排期", filter == TodoCalendarModel.UNDATED, { onFilter(TodoCalendarModel.UNDATED) }, compact = true)
        days.forEach { day ->
            GlassChip(Dates.due(LocalDate.ofEpochDay(day)), filter == day, { onFilter(day) }, compact = true)
        }
    }
}

@Composable
private fun AddTodoField(draft: String, onDraft: (String) -> Unit, onAdd: (String) -> Unit) {
    TextField(
        value = draft,
        onValueChange = onDraft,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("添加待办") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { draft.trim().takeIf { it.isNotEmpty() }?.let(onAdd) }),
    )
}

@Composable
private fun TodoRow(todo: TodoEntity, hidden: Boolean, onToggle: () -> Unit, onOpen: () -> Unit) {
    if (hidden) return
    val palette = LocalGlassPalette.current
    GlassSurface(Modifier.fillMaxWidth().clickable(onClick = onOpen), shape = GlassShape.Rounded(18.dp), contentPadding = PaddingValues(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                if (todo.done) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked,
                contentDescription = if (todo.done) "取消完成" else "完成",
                tint = if (todo.done) palette.accent else palette.contentSecondary,
                modifier = Modifier.size(26.dp).clip(CircleShape).clickable(onClick = onToggle),
            )
            Spacer(Modifier.size(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    todo.title,
                    color = if (todo.done) palette.contentSecondary else palette.content,
                    textDecoration = if (todo.done) TextDecoration.LineThrough else null,
                )
                if (todo.note.isNotBlank()) Text(todo.note, color = palette.contentSecondary, fontSize = 13.sp, maxLines = 2)
            }
            todo.dueDay?.let { Text(Dates.due(LocalDate.ofEpochDay(it)), color = palette.contentSecondary, fontSize = 12.sp) }
        }
    }
}

@Composable
private fun EventRow(event: CalEvent, time: String) {
    val palette = LocalGlassPalette.current
    GlassSurface(Modifier.fillMaxWidth(), shape = GlassShape.Rounded(18.dp), contentPadding = PaddingValues(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(palette.accent))
            Spacer(Modifier.size(10.dp))
            Column(Modifier.weight(1f)) {
                Text(event.title.ifBlank { "（无标题）" }, color = palette.content)
                if (event.location.isNotBlank()) Text(event.location, color = palette.contentSecondary, fontSize = 12.sp)
            }
            Text(time, color = palette.contentSecondary, fontSize = 12.sp)
        }
    }
}

/** The agenda calendar's two levels: a week strip or a month grid. */
enum class AgendaCalendarLevel { Week, Month }

/** A week strip or month grid around [focusDate]; [onFocusDateChange] steps by ±1 week/month.
 *  Days with diary entries or todos carry a dot. */
@Composable
fun AgendaCalendar(
    focusDate: LocalDate,
    today: LocalDate,
    selectedLevel: AgendaCalendarLevel,
    selectedDate: LocalDate?,
    reducedMotion: Boolean,
    onFocusDateChange: (Int) -> Unit,
    onSelectDate: (LocalDate) -> Unit,
    onSelectedLevelChange: (AgendaCalendarLevel) -> Unit,
    diaryCounts: Map<Long, Int> = emptyMap(),
    todoCounts: Map<Long, Int> = emptyMap(),
) {
    val palette = LocalGlassPalette.current
    val rows = if (selectedLevel == AgendaCalendarLevel.Week) listOf(TodoAgenda.week(focusDate))
        else TodoCalendarModel.weeks(YearMonth.from(focusDate))
    GlassSurface(
        Modifier.fillMaxWidth().then(if (reducedMotion) Modifier else Modifier.animateContentSize()),
        shape = GlassShape.Rounded(22.dp),
        contentPadding = PaddingValues(10.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { onFocusDateChange(-1) }) { Text("‹") }
                Text(Dates.yearMonth(focusDate), Modifier.weight(1f), color = palette.content, textAlign = TextAlign.Center, fontWeight = FontWeight.SemiBold)
                TextButton(onClick = { onFocusDateChange(1) }) { Text("›") }
                TextButton(onClick = {
                    onSelectedLevelChange(if (selectedLevel == AgendaCalendarLevel.Week) AgendaCalendarLevel.Month else AgendaCalendarLevel.Week)
                }) { Text(if (selectedLevel == AgendaCalendarLevel.Week) "月" else "周") }
            }
            Row {
                listOf("日", "一", "二", "三", "四", "五", "六").forEach {
                    Text(it, Modifier.weight(1f), color = palette.contentSecondary, fontSize = 12.sp, textAlign = TextAlign.Center)
                }
            }
            rows.forEach { week ->
                Row {
                    week.forEach { day ->
                        Box(Modifier.weight(1f).height(40.dp), contentAlignment = Alignment.Center) {
                            if (day != null) DayCell(day, day == today, day == selectedDate,
                                (diaryCounts[day.toEpochDay()] ?: 0) + (todoCounts[day.toEpochDay()] ?: 0) > 0) { onSelectDate(day) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun DayCell(day: LocalDate, isToday: Boolean, selected: Boolean, marked: Boolean, onClick: () -> Unit) {
    val palette = LocalGlassPalette.current
    Column(
        Modifier.size(36.dp).clip(CircleShape).background(if (selected) palette.accent else Color.Transparent).clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            "${day.dayOfMonth}",
            color = when { selected -> palette.accentContent; isToday -> palette.accent; else -> palette.content },
            fontSize = 14.sp,
            fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal,
        )
        Box(Modifier.size(4.dp).clip(CircleShape).background(if (marked) palette.contentSecondary else Color.Transparent))
    }
}
