/*
 * Shows a two-way switch between the Diary and To-Do sections. Only the selected section's content
 * is composed, and each section gets a header lambda that draws the RecordSections row and writes
 * taps back to the saved section value. The calendar mode comes from a settings flow, with any
 * pending local request laid over it. RecordsTab wraps that mode, the shared calendar holder and
 * the toggle callback in a controller. It provides the controller through a composition local, so
 * both sections read the same calendar and mode.
 */
package com.ixlavio.cleos.ui.records

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.Dates
import com.ixlavio.cleos.ui.common.appContainer
import com.ixlavio.cleos.ui.diary.DiaryTab
import com.ixlavio.cleos.ui.todo.TodoTab
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Records tab: segmented selector between the Diary and To-Do sections. Both sections share
 *  one calendar holder through LocalRecordCalendar and the same header selector. */
@Composable
fun RecordsTab(
    bottomInset: Dp,
    onOpenEntry: (Long, Boolean, Long) -> Unit,
) {
    // Saved across configuration changes, and starts on Diary the first time.
    var section by rememberSaveable { mutableStateOf(RecordSection.Diary) }
    // One holder shared across sections, saveable so it survives configuration changes and
    // process death.
    val calendar = rememberSaveable(saver = RecordCalendarState.saver) {
        RecordCalendarState(Dates.today())
    }
    // Persisted List/Calendar preference; null until the first value arrives.
    val c = appContainer()
    // Remembered so the same flow object is collected on every recomposition instead of being read
    // again from settings.
    val isCalendarFlow = remember { c.settings.todoCalendar }
    val isCalendar by isCalendarFlow.collectAsStateWithLifecycle(initialValue = null)
    var calendarModeRequest by rememberSaveable { mutableStateOf<Boolean?>(null) }
    val calendarModeWrites = remember { Mutex() }
    // A local request takes priority over the stored value. For example, if settings hold false
    // and the user taps to enable, the request becomes true and the effective mode switches at
    // once, before the write finishes. The mode stays null only while there is neither a request
    // nor a stored value.
    val effectiveCalendar = calendarModeRequest ?: isCalendar
    val toggleCalendar = { enabled: Boolean ->
        // Publish before suspending so rapid taps use the newest intent. The mutex serializes
        // writes on the app scope, and each write stores the latest request.
        calendarModeRequest = enabled
        c.appScope.launch {
            calendarModeWrites.withLock {
                // The request is read when the lock is acquired, not when the tap happened. If the
                // user taps true and then false quickly, both queued writes store false, so the
                // last write always matches the newest intent.
                c.settings.setTodoCalendar(calendarModeRequest ?: enabled)
            }
        }
        Unit
    }
    // Rebuilt on each recomposition so the provided controller always carries the current
    // effective mode.
    val calendarController = RecordCalendarController(calendar, effectiveCalendar, toggleCalendar)

    // Keeps each section's saveable state while the other section is shown.
    val sections = rememberSaveableStateHolder()

    val focus = LocalFocusManager.current
    // Passed to both sections so each one places the same selector inside its own layout.
    val header: @Composable () -> Unit = {
        // Clear focus in the same transition that reveals the other section, so keyboard focus
        // does not survive behind it.
        RecordSections(section) {
            focus.clearFocus()
            section = it
        }
    }

    CompositionLocalProvider(LocalRecordCalendar provides calendarController) {
        sections.SaveableStateProvider(section.name) {
            when (section) {
                // Only the Diary section receives onOpenEntry.
                RecordSection.Diary -> DiaryTab(
                    bottomInset = bottomInset,
                    onOpenEntry = onOpenEntry,
                    header = header,
                )
                RecordSection.Todo -> TodoTab(
                    bottomInset = bottomInset,
                    header = header,
                )
            }
        }
    }
}

@Composable
private fun RecordSections(selected: RecordSection, onSelect: (RecordSection) -> Unit) {
    val palette = LocalGlassPalette.current
    Row(
        Modifier.fillMaxWidth().selectableGroup(),
        verticalAlignment = Alignment.Top,
    ) {
        // Creates one equal-width tab per enum entry in declaration order, because weight(1f)
        // splits the row evenly.
        RecordSection.entries.forEach { section ->
            val isSelected = selected == section
            Column(
                Modifier
                    .weight(1f)
                    .selectable(
                        selected = isSelected,
                        role = Role.Tab,
                        onClick = { onSelect(section) },
                    ),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The selected tab uses full content color and SemiBold weight, while the others
                // use the secondary color and Normal weight.
                Text(
                    section.label,
                    modifier = Modifier.padding(horizontal = 0.dp, vertical = 14.dp),
                    color = if (isSelected) palette.content else palette.contentSecondary,
                    fontSize = 17.sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                )
                // Each tab draws its own underline. The selected one is 1.5dp at full color, and
                // the others are 0.5dp hairlines at 12% alpha, so together they form a continuous
                // baseline under the row.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(if (isSelected) 1.5.dp else 0.5.dp)
                        .background(
                            if (isSelected) {
                                palette.content
                            } else {
                                palette.content.copy(alpha = 0.12f)
                            },
                        ),
                )
            }
        }
    }
}
