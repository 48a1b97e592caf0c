package com.ixlavio.cleos.ui.todo

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.ixlavio.cleos.ai.CalEvent
import com.ixlavio.cleos.ai.PhoneCalendar
import com.ixlavio.cleos.data.CourseCalendarFile
import com.ixlavio.cleos.data.CourseEvent
import com.ixlavio.cleos.data.ImportException
import com.ixlavio.cleos.ui.common.GlassAlertDialog
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * State, side effects and permission launchers for the todo screen's
 * phone-calendar surface. Agenda events are loaded over a one-day margin on
 * each side of the visible range.
 */
internal class TodoCalendarAccess(
    /** Phone-calendar events for the loaded range. */
    val calEvents: List<CalEvent>,
    /** Whether `READ_CALENDAR` is currently granted. */
    val canRead: Boolean,
    /** User-facing failure/status message, or null. */
    val notice: String?,
    /** A parse or import is in flight; gate the import controls on this. */
    val busy: Boolean,
    /** Grants read access, requesting the permission if it is missing. */
    val onGrantRead: () -> Unit,
    /** Launches the system file picker for a course-schedule file. */
    val onPickFile: () -> Unit,
    /** Dismisses the current [notice]. */
    val onDismissNotice: () -> Unit,
)

/**
 * Must run inside composition because it remembers state and registers activity-result launchers.
 * `first` and `endExclusive` become midnight instants in `zone`.
 */
@Composable
internal fun todoCalendarAccess(
    first: LocalDate,
    endExclusive: LocalDate,
    zone: ZoneId,
): TodoCalendarAccess {
    val context = LocalContext.current
    val app = context.applicationContext
    val phone = remember(app) { PhoneCalendar(app) }
    val scope = rememberCoroutineScope()

    // Read access is tracked apart from write access and re-checked on resume.
    var canRead by remember { mutableStateOf(PhoneCalendar.canRead(app)) }
    var refresh by remember { mutableIntStateOf(0) }
    /**
     * Keyed on the range, the zone and `canRead`, so any change clears the list before the effect
     * reloads it; a plain `refresh` bump keeps the old list until new events arrive.
     */
    var events by remember(first, endExclusive, zone, canRead) {
        mutableStateOf<List<CalEvent>>(emptyList())
    }
    var notice by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var preview by remember { mutableStateOf<List<CourseEvent>?>(null) }

    // Re-check read permission on every resume.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        canRead = PhoneCalendar.canRead(app)
        refresh++
    }

    val start = first.atStartOfDay(zone).toInstant().toEpochMilli()
    val end = endExclusive.atStartOfDay(zone).toInstant().toEpochMilli()
    LaunchedEffect(start, end, canRead, refresh) {
        // Without read access nothing is queried, and the keyed `events` state has already been
        // reset to empty.
        if (!canRead) return@LaunchedEffect
        try {
            // Load one day beyond both edges of the range.
            events = phone.agenda(start - 86_400_000L, end + 86_400_000L)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a key change stops the old load quietly instead of
            // posting a failure notice.
            throw e
        } catch (e: Exception) {
            // A failed load keeps whatever `events` already held and only sets the notice.
            notice = "暂时读不到手机日历，可以稍后刷新"
        }
    }

    /**
     * The result callback re-reads the real permission state. Only a grant clears the notice and
     * triggers a reload.
     */
    val readPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        // Re-read the actual permission state rather than relying on `granted` alone.
        canRead = PhoneCalendar.canRead(app)
        if (granted) {
            notice = null
            refresh++
        } else {
            notice = "允许读取日历后，手机上的安排才会显示在这里"
        }
    }

    /**
     * Needs a preview and does nothing while busy. `preview` is cleared only on success, so after
     * a failure the dialog stays open for a retry.
     */
    fun importConfirmed() {
        val courses = preview ?: return
        if (busy) return
        scope.launch {
            busy = true
            try {
                val result = phone.importCourses(courses)
                preview = null
                refresh++
                notice = if (result.added == 0) {
                    "这些日程已经导入过"
                } else {
                    "导入了 ${result.added} 条日程" +
                        if (result.skipped > 0) "，跳过 ${result.skipped} 条重复日程" else ""
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                notice = "手机日历未能保存课表，请检查权限和文件后重试"
            } finally {
                busy = false
            }
        }
    }

    /**
     * After the permission prompt, the import goes ahead only if `PhoneCalendar.allowed` now
     * holds. A denial drops the preview, which closes the dialog.
     */
    val writePermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        canRead = PhoneCalendar.canRead(app)
        if (PhoneCalendar.allowed(app)) {
            importConfirmed()
        } else {
            preview = null
            notice = "需要日历读写权限才能导入课表"
        }
    }

    /**
     * A cancelled pick gives a null `uri`, which is ignored, as is any pick made while busy.
     * Parsing runs on the IO dispatcher, and a successful result becomes `preview`, which opens
     * the dialog.
     */
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null || busy) return@rememberLauncherForActivityResult
        scope.launch {
            busy = true
            notice = null
            try {
                preview = withContext(Dispatchers.IO) {
                    // When `openInputStream` returns null, `error` throws an
                    // `IllegalStateException`. That lands in the generic `Exception` branch, not
                    // the `IllegalArgumentException` one.
                    app.contentResolver.openInputStream(uri)?.use { input ->
                        CourseCalendarFile.read(input, zone)
                    } ?: error("无法打开课表文件")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ImportException) {
                notice = e.message
            } catch (e: IllegalArgumentException) {
                notice = e.message ?: "无法读取课表文件"
            } catch (e: Exception) {
                notice = "无法读取这个课表文件，请选择有效的 .ics 文件"
            } finally {
                busy = false
            }
        }
    }

    /**
     * `recurring` counts entries with a non-null `recurrence`. For example, 12 courses with 10
     * recurring give the read-count sentence plus the recurring clause.
     */
    preview?.let { courses ->
        val recurring = courses.count { it.recurrence != null }
        // Dismissing is ignored while an import is running, so the preview cannot vanish
        // mid-write.
        GlassAlertDialog(
            onDismissRequest = { if (!busy) preview = null },
            title = { Text("导入课表") },
            text = {
                Text(
                    if (busy) {
                        "正在导入…"
                    } else {
                        buildString {
                            append("读取到 ${courses.size} 条日程")
                            if (recurring > 0) append("，其中 $recurring 条会重复")
                            append("。将保存到手机本地的「Astra 课表」日历。")
                        }
                    },
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (PhoneCalendar.allowed(app)) {
                            importConfirmed()
                        } else {
                            // Without full calendar access, this requests `PERMISSIONS`. The
                            // `writePermission` callback then finishes the import.
                            writePermission.launch(PhoneCalendar.PERMISSIONS)
                        }
                    },
                    enabled = !busy,
                ) { Text("导入") }
            },
            dismissButton = {
                TextButton(
                    onClick = { preview = null },
                    enabled = !busy,
                ) { Text("取消") }
            },
        )
    }

    return TodoCalendarAccess(
        calEvents = events,
        canRead = canRead,
        notice = notice,
        busy = busy,
        onGrantRead = {
            if (PhoneCalendar.canRead(app)) {
                // When permission is already granted, no prompt is shown; the flag is set and
                // `refresh` triggers a reload.
                canRead = true
                notice = null
                refresh++
            } else {
                readPermission.launch(Manifest.permission.READ_CALENDAR)
            }
        },
        onPickFile = {
            picker.launch(arrayOf("*/*"))
        },
        onDismissNotice = { notice = null },
    )
}
