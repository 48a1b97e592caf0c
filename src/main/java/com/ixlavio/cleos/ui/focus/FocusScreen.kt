package com.ixlavio.cleos.ui.focus

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.focus.FocusCompanionRules
import com.ixlavio.cleos.focus.FocusSession
import com.ixlavio.cleos.focus.FocusTimer
import com.ixlavio.cleos.glass.GlassButton
import com.ixlavio.cleos.glass.GlassIconButton
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.GlassChip
import com.ixlavio.cleos.ui.common.GlassPage
import com.ixlavio.cleos.ui.common.GlassTextField
import com.ixlavio.cleos.ui.common.GlassTopBar
import com.ixlavio.cleos.ui.common.appContainer
import com.ixlavio.cleos.ui.common.topBarHeight
import kotlinx.coroutines.launch

/** The focus timer page: start a focus (free or for [taskId]), the live countdown, rest, history. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FocusScreen(taskId: Long?, onBack: () -> Unit) {
    val c = appContainer()
    val palette = LocalGlassPalette.current
    val scope = rememberCoroutineScope()
    val active by c.focus.active.collectAsState(initial = null)
    val recent by c.focus.recent.collectAsState(initial = emptyList())
    val todos = remember(c) { c.db.todos().observeAll() }.collectAsState(initial = emptyList())
    val companions by remember(c) { c.db.companions().observeAll() }.collectAsState(initial = emptyList())
    val title = remember { mutableStateOf("") }
    val companionId = remember { mutableStateOf<Long?>(null) }
    val focusMinutes = remember { mutableStateOf(c.focus.focusMinutes) }
    val restMinutes = remember { mutableStateOf(c.focus.restMinutes) }
    val elapsed = remember { mutableLongStateOf(0L) }
    val problem = remember { mutableStateOf<String?>(null) }
    val history = recent.filter { !it.active }
    val last = history.firstOrNull()
    // The todo's title fills an empty title once the todos have loaded.
    LaunchedEffect(todos.value) {
        if (title.value.isEmpty()) todos.value.firstOrNull { it.id == taskId }?.let { title.value = it.title }
    }
    LaunchedEffect(active) { tickElapsed(active, c, elapsed) }
    val shown = active ?: last
    LaunchedEffect(shown?.id, shown?.status) { keepCompanionRequested(shown, c.focusCompanion) }

    fun act(block: suspend () -> Unit) = scope.launch {
        problem.value = null
        try { block() } catch (e: Exception) { problem.value = e.message ?: "没有成功" }
    }
    val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    GlassPage(
        topBar = { page ->
            GlassTopBar(
                title = "专注",
                backdrop = page,
                leading = { GlassIconButton(Icons.AutoMirrored.Rounded.ArrowBack, "返回", onBack, backdrop = page) },
            )
        },
    ) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(start = 14.dp, top = topInset + topBarHeight + 8.dp, end = 14.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val s = active
            GlassSurface(Modifier.fillMaxWidth(), shape = GlassShape.Rounded(24.dp), contentPadding = PaddingValues(20.dp)) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    if (s != null) {
                        val paused = s.status == "paused"
                        val left = FocusTimer.remaining(s, elapsed.longValue) / 1000
                        Text(if (s.phase == "rest") "休息中" else if (paused) "已暂停" else "专注中", color = palette.contentSecondary, fontSize = 13.sp)
                        Text(s.title, color = palette.content, fontSize = 17.sp)
                        Text("%02d:%02d".format(left / 60, left % 60), color = palette.content, fontSize = 48.sp)
                        Reply(s, false)
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            GlassButton({ act { toggleSession(c, s, paused) } }, backdrop = null) { Text(if (paused) "继续" else "暂停") }
                            GlassButton({ act { c.focus.action(s.id, "finish") } }, backdrop = null) { Text("结束") }
                        }
                    } else {
                        if (last != null && last.status in setOf("completed", "ended")) {
                            Text(if (last.phase == "rest") "休息结束了" else "这段专注${if (last.status == "ended") "提前结束了" else "完成了"} · ${FocusTimer.spent(last) / 60_000} 分钟", color = palette.content, fontSize = 15.sp)
                            Reply(last, true)
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                if (last.phase == "focus") GlassButton({ act { startRestSession(c, last) } }, backdrop = null) { Text("休息 ${last.restMinutes} 分钟") }
                                todos.value.firstOrNull { it.id == last.taskId && !it.done }?.let { todo ->
                                    GlassButton({ act { completeTodo(c, todo) } }, backdrop = null) { Text("完成待办") }
                                }
                            }
                        }
                        GlassTextField(title.value, { title.value = it }, Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text("自由专注") })
                        Text("专注 ${focusMinutes.value} 分钟", color = palette.contentSecondary, fontSize = 13.sp)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            listOf(15, 25, 45, 60, 90).forEach { m -> GlassChip("$m", focusMinutes.value == m, { focusMinutes.value = m }, compact = true) }
                        }
                        Text("休息 ${restMinutes.value} 分钟", color = palette.contentSecondary, fontSize = 13.sp)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            listOf(5, 10, 15, 20).forEach { m -> GlassChip("$m", restMinutes.value == m, { restMinutes.value = m }, compact = true) }
                        }
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            GlassChip("自己专注", companionId.value == null, { companionId.value = null }, compact = true)
                            companions.forEach { ta -> GlassChip("和${ta.name}", companionId.value == ta.id, { companionId.value = ta.id }, compact = true) }
                        }
                        GlassButton({ act { startFocus(c, taskId, focusMinutes.value, restMinutes.value, title, todos, companionId) } }, backdrop = null) { Text("开始专注") }
                    }
                    problem.value?.let { Text(it, color = palette.error, fontSize = 13.sp) }
                }
            }
            if (history.isNotEmpty()) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("记录", color = palette.content, fontSize = 15.sp, modifier = Modifier.padding(top = 12.dp))
                    TextButton({ act { clearFocusHistory(c) } }) { Text("清空") }
                }
                history.forEach { h -> HistoryRow(h) }
            }
            FocusReminderSettings()
        }
    }
}

/** The companion's start or end line of [s], or its state while it is still coming. */
@Composable
private fun Reply(s: FocusSession, end: Boolean) {
    val palette = LocalGlassPalette.current
    val text = FocusCompanionRules.text(s, end)
    when (FocusCompanionRules.state(s, end)) {
        "ready" -> Text("${s.companionName}：$text", color = palette.content, fontSize = 14.sp)
        "pending", "running" -> Text("${s.companionName}正在想说什么…", color = palette.contentSecondary, fontSize = 13.sp)
        else -> {}
    }
}

@Composable
private fun HistoryRow(s: FocusSession) {
    val palette = LocalGlassPalette.current
    val status = when (s.status) {
        "completed" -> "完成"
        "ended" -> "提前结束"
        "interrupted" -> "中断"
        else -> s.status
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text((if (s.phase == "rest") "休息 · " else "") + s.title, color = palette.content, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text("$status · ${FocusTimer.spent(s) / 60_000} 分钟", color = palette.contentSecondary, fontSize = 13.sp)
    }
}
