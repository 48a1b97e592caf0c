/*
 * Three composables share the record calendar state from LocalRecordCalendar: a list/calendar
 * toggle button, a month/week calendar built on AgendaCalendar with per-day diary counts, and a
 * date scope row. None of them holds its own state. Each reads the current local and writes back
 * through its fields or callbacks, so a change made in one shows in the others on recomposition.
 */
package com.ixlavio.cleos.ui.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Event
import androidx.compose.material.icons.rounded.ViewList
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixlavio.cleos.glass.Backdrop
import com.ixlavio.cleos.glass.GlassIconButton
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.Dates
import com.ixlavio.cleos.ui.common.systemMotionEnabled
import com.ixlavio.cleos.ui.todo.AgendaCalendar
import com.ixlavio.cleos.ui.todo.AgendaCalendarLevel
import com.ixlavio.cleos.ui.todo.TodoCalendarModel

import java.time.LocalDate

/**
 * 回忆日历：与计划同形的月/周层级日历（复用 [AgendaCalendar]），
 * 「当前日期」状态来自 [LocalRecordCalendar]`.dates`。
 */

/**
 * 视图切换按钮（列表↔日历）；calendar 为 null 时按钮禁用。
 */
@Composable
fun RecordViewButton(backdrop: Backdrop) {
    val ui = LocalRecordCalendar.current
    val calendar = ui.calendar == true
    // calendar is a nullable flag: null disables the button, true shows the list icon, and false
    // or null shows the calendar icon. A click passes the inverse of the current value to onMode,
    // so true becomes false and false becomes true.
    GlassIconButton(
        icon = if (calendar) Icons.Rounded.ViewList else Icons.Rounded.Event,
        contentDescription = if (calendar) "切换到列表" else "切换到日历",
        onClick = remember(ui) { { ui.onMode(ui.calendar != true) } },
        backdrop = backdrop,
        enabled = ui.calendar != null,
        size = 48.dp,
    )
}

/** 回忆日历：复用 [AgendaCalendar]，以 [LocalRecordCalendar] 的 dates 为状态源（折叠/导航/选日），并显示各日计数。 */
@Composable
fun RecordsCalendar(diaryCounts: Map<Long, Int>) {
    // Each callback is remembered against the dates object, so AgendaCalendar keeps the same
    // references until a different dates instance is provided.
    val dates = LocalRecordCalendar.current.dates
    // focusEpoch is a count of epoch days. The week level maps to collapsed and the month level to
    // expanded, so a level change from the calendar updates dates.collapsed.
    AgendaCalendar(
        focusDate = LocalDate.ofEpochDay(dates.focusEpoch),
        today = Dates.today(),
        selectedLevel = if (dates.collapsed) AgendaCalendarLevel.Week else AgendaCalendarLevel.Month,
        selectedDate = dates.day,
        reducedMotion = !systemMotionEnabled(),
        onFocusDateChange = remember(dates) { dates::step },
        onSelectDate = remember(dates) { dates::pick },
        onSelectedLevelChange = remember(dates) { { level -> dates.collapsed = level == AgendaCalendarLevel.Week } },
        diaryCounts = diaryCounts,
    )
}

/** 日期作用域：显示当前选中日期（未选时为「全部日期」），选中日期时提供清除按钮。 */
@Composable
fun RecordDateScope() {
    val dates = LocalRecordCalendar.current.dates
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        // weight(1f) gives the label the remaining width, so the clear button stays at the end of
        // the row.
        Text(
            text = dates.day?.let { Dates.full(it) } ?: "全部日期",
            modifier = Modifier.weight(1f),
            color = LocalGlassPalette.current.content,
        )
        if (dates.day != null) TextButton(onClick = remember(dates) { { dates.filterEpoch = TodoCalendarModel.ALL } }) { Text("全部") }
    }
}
