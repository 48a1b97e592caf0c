/*
 * Shows the current companion's memory change records and lets the user act on them: run a local
 * duplicate check, ask the remote model for organizing proposals, and ignore, apply or undo
 * individual changes. Changes come from a database flow keyed to the current companion id. A
 * two-tab toggle splits them into waiting items (pending or review) and history, and tapping one
 * opens a detail dialog that decodes its before and after snapshots. Every mutating call goes
 * through the local run helper, which uses the shared working flag to allow one action at a time
 * and puts failures into error. Review items instead store a MemoryInspectionRequest in
 * container.handoff and navigate through onOpenFact.
 */
package com.ixlavio.cleos.ui.memory

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.ixlavio.cleos.data.MemoryContext
import com.ixlavio.cleos.data.MemoryDetails
import com.ixlavio.cleos.data.MemoryRules
import com.ixlavio.cleos.data.db.MemoryChangeEntity
import com.ixlavio.cleos.data.db.MemoryEntity
import com.ixlavio.cleos.glass.GlassIconButton
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.GlassAlertDialog
import com.ixlavio.cleos.ui.common.GlassDialogPill
import com.ixlavio.cleos.ui.common.GlassPage
import com.ixlavio.cleos.ui.common.GlassTopBar
import com.ixlavio.cleos.ui.common.SlidingCapsuleTabs
import com.ixlavio.cleos.ui.common.appContainer
import com.ixlavio.cleos.ui.common.systemMotionEnabled
import com.ixlavio.cleos.ui.common.topBarHeight

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

@Composable
fun MemoryChangesScreen(
    onBack: () -> Unit,
    onOpenFact: (Long) -> Unit,
) {
    val container = appContainer()
    val palette = LocalGlassPalette.current
    val scope = rememberCoroutineScope()
    // Null until the companions flow emits; while it is null the list stays empty and run does
    // nothing.
    val current by container.companions.current.collectAsStateWithLifecycle(null)
    // Keyed on the companion id, so switching companions swaps the database observation instead of
    // showing the old companion's changes; with no companion a flow of one empty list is used.
    val changesFlow = remember(current?.id) {
        current?.let { container.db.memoryChanges().observe(it.id) } ?: flowOf(emptyList())
    }
    val changes by changesFlow.collectAsStateWithLifecycle(emptyList())
    // Selection and error reset when the companion id changes, so a dialog opened for another
    // companion's change does not stay open; working and confirmModel are not keyed and carry over
    // a switch.
    var selectedId by remember(current?.id) { mutableStateOf<Long?>(null) }
    var error by remember(current?.id) { mutableStateOf<String?>(null) }
    // Shared busy flag that disables every action button and blocks dialog dismissal while a
    // launched action is running.
    var working by remember { mutableStateOf(false) }
    var confirmModel by remember { mutableStateOf(false) }
    // True shows the waiting tab (index 0), false shows the history tab (index 1).
    var waitingOnly by remember { mutableStateOf(true) }
    // The list padding adds the status bar inset and the top bar height, so the first card starts
    // below the overlaid top bar.
    val top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + topBarHeight
    val bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    // Runs one action at a time for the current companion; a failure message ends up in error.
    fun run(action: suspend (Long) -> Unit) {
        // The owner id is read before launching, so the action targets the companion that was
        // current at the click even if it changes while the action runs.
        val owner = current?.id ?: return
        // A second call while one is running returns silently; it is not queued.
        if (working) return
        working = true
        error = null
        // Launched in the composition's scope, so leaving the screen cancels any action still in
        // flight.
        scope.launch {
            try {
                action(owner)
            } catch (error: CancellationException) {
                throw error
            } catch (exception: Exception) {
                // An exception without a message falls back to a generic text.
                error = exception.message ?: "这次没有完成"
            } finally {
                // Runs on success, failure and cancellation alike, so the buttons are always
                // re-enabled.
                working = false
            }
        }
    }

    GlassPage(
        topBar = { page ->
            GlassTopBar(
                title = "整理与改动",
                backdrop = page,
                subtitle = current?.name,
                leading = {
                    GlassIconButton(
                        Icons.AutoMirrored.Rounded.ArrowBack,
                        "返回",
                        onBack,
                        page,
                    )
                },
            )
        },
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(14.dp, top + 12.dp, 14.dp, bottom + 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                GlassSurface(Modifier.fillMaxWidth(), shape = GlassShape.Rounded(24.dp), contentPadding = PaddingValues(16.dp)) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("检查重复和冲突", color = palette.content, fontWeight = FontWeight.Medium)
                        Text(
                            "本地检查查找同名话题；请 TA 协助可检查不同说法。建议采用前不会改动旧记忆。",
                            color = palette.contentSecondary,
                            fontSize = 13.sp,
                        )
                        Row {
                            // The local check only needs the companion id that run supplies.
                            TextButton(
                                onClick = { run { companionId -> container.memoryCheck.checkDuplicates(companionId) } },
                                enabled = !working,
                            ) { Text("检查重复") }
                            // The model request first opens a confirmation dialog, because it
                            // sends memory content to a remote model.
                            TextButton(onClick = { confirmModel = true }, enabled = !working) {
                                Text(if (working) "正在处理…" else "请 TA 协助整理")
                            }
                        }
                        error?.let { Text(it, color = palette.content, fontSize = 13.sp) }
                        SlidingCapsuleTabs(
                            labels = listOf("待查看", "改动记录"),
                            selectedIndex = if (waitingOnly) 0 else 1,
                            motion = systemMotionEnabled(),
                            onSelect = { waitingOnly = it == 0 },
                        )
                        Text(
                            "改动最多保留最近 100 条。撤销前会核对当前版本；明确删除记忆时会同时清除相关历史，不能从这里恢复。",
                            color = palette.contentSecondary,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
            // Example: with states pending, applied, review and undone, the waiting tab shows
            // pending and review, and history shows applied and undone; any other state also goes
            // to history.
            val visibleChanges = changes.filter { change ->
                if (waitingOnly) change.state in setOf("pending", "review") else change.state !in setOf("pending", "review")
            }
            // The empty message depends on the tab, and it is shown below the header card, which
            // is always present.
            if (visibleChanges.isEmpty()) {
                item {
                    Text(
                        if (waitingOnly) "没有待查看的建议" else "还没有改动记录",
                        modifier = Modifier.padding(12.dp),
                        color = palette.contentSecondary,
                    )
                }
            }
            // Keyed by id so rows keep their identity as the flow re-emits.
            items(visibleChanges, key = { it.id }) { change ->
                GlassSurface(
                    Modifier
                        .fillMaxWidth()
                        .clickable { selectedId = change.id },
                    shape = GlassShape.Rounded(18.dp),
                    contentPadding = PaddingValues(12.dp),
                ) {
                    Column {
                        Text(
                            changeTitle(change),
                            color = palette.content,
                            fontWeight = FontWeight.Medium,
                        )
                        // The list shows at most two lines of the reason; the dialog shows it in
                        // full.
                        if (change.reason.isNotBlank()) {
                            Text(change.reason, color = palette.contentSecondary, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }
    }

    // Looked up in the live list instead of being kept as a copy, so the dialog shows updates and
    // closes by itself once the change leaves changes.
    val change = changes.find { it.id == selectedId }
    if (change != null) {
        // Dismissing does nothing while an action is running, so the dialog cannot close under an
        // ongoing apply, undo or ignore.
        GlassAlertDialog(
            onDismissRequest = { if (!working) selectedId = null },
            title = { Text(changeTitle(change)) },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 440.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    if (change.reason.isNotBlank()) {
                        Text(change.reason, fontSize = 13.sp)
                    }
                    Text("改动前", fontWeight = FontWeight.SemiBold)
                    MemorySnapshot(MemoryRules.decode(change.beforeRows))
                    // Review entries only show the before rows; for pending the after rows are
                    // labelled as the content that adopting would produce.
                    if (change.state != "review") {
                        Text(
                            if (change.state == "pending") "采用后的内容" else "改动后",
                            fontWeight = FontWeight.SemiBold,
                        )
                        MemorySnapshot(MemoryRules.decode(change.afterRows))
                    }
                    if (change.state == "review") {
                        // One button per before-row; each reloads that memory from the database
                        // before opening it.
                        MemoryRules.decode(change.beforeRows).forEach { row ->
                            TextButton(onClick = {
                                run { companionId ->
                                    val target = container.db.memories().get(companionId, row.id)
                                    // A missing memory closes the dialog and throws, so run turns
                                    // the message into error, which the header card shows.
                                    if (target == null) {
                                        selectedId = null
                                        throw IllegalStateException("原记忆已经不存在")
                                    } else {
                                        // The request is stored before navigating, so the opened
                                        // fact screen can pick it up, and its integrity value is
                                        // computed from the row as it was just loaded.
                                        container.handoff.setRequest(
                                            MemoryInspectionRequest(
                                                companionId = companionId,
                                                memoryId = row.id,
                                                integrity = MemoryIntegrity.of(target),
                                            ),
                                        )
                                        selectedId = null
                                        onOpenFact(row.id)
                                    }
                                }
                            }, enabled = !working) { Text("打开「${row.name}」核对") }
                        }
                    }
                    // The same error text as on the card, here in the palette's error color.
                    error?.let { Text(it, color = palette.error, fontSize = 13.sp) }
                }
            },
            confirmButton = {
                if (change.state in setOf("pending", "review")) {
                    // Ignore is offered for both pending and review entries.
                    GlassDialogPill(
                        "忽略建议",
                        { run {
                            // The dialog closes only after ignore returns; on failure it stays
                            // open and shows the error.
                            container.memoryCheck.ignore(it, change.id)
                            selectedId = null
                        } },
                        enabled = !working,
                    )
                }
                if (change.state == "pending") {
                    // Apply appears only for pending entries and undo only for applied ones, so
                    // undone, rejected and review entries get neither.
                    GlassDialogPill(
                        "采用",
                        { run { companionId ->
                            container.memoryCheck.applyProposal(companionId, change.id)
                            selectedId = null
                        } },
                        enabled = !working,
                        primary = true,
                    )
                } else if (change.state == "applied") {
                    // The Close pill after this one is primary exactly when neither apply nor undo
                    // is shown.
                    GlassDialogPill(
                        "撤销这次改动",
                        { run { companionId ->
                            container.memoryCheck.undo(companionId, change.id)
                            selectedId = null
                        } },
                        enabled = !working,
                        primary = true,
                    )
                }
                GlassDialogPill("关闭", { selectedId = null }, enabled = !working, primary = change.state !in setOf("pending", "applied"))
            },
        )
    }

    if (confirmModel) {
        // Confirming closes the dialog before calling run, and run still refuses to start while
        // another action is running.
        GlassAlertDialog(
            onDismissRequest = { confirmModel = false },
            title = { Text("请 TA 整理记忆") },
            text = { Text("会把相关记忆内容发送给当前 TA 使用的远程模型。") },
            confirmButton = {
                TextButton(onClick = {
                    confirmModel = false
                    run { container.memoryCheck.proposeOrganizationsWithModel(it) }
                }) { Text("发送并检查") }
            },
            dismissButton = {
                TextButton(onClick = { confirmModel = false }) { Text("取消") }
            },
        )
    }
}

/**
 * Maps a change to its title: known states win first, and every other state falls through to the
 * actor. Example: state applied with actor organizer gives the adopted-organization title, actor
 * user gives the user-edit title, and any other actor gives the companion-update title.
 */
internal fun changeTitle(change: MemoryChangeEntity): String = when (change.state) {
    "review" -> "需要核对的说法"
    "undone" -> "已撤销"
    "pending" -> "待查看的整理建议"
    "rejected" -> "已忽略"
    else -> when (change.actor) {
        "user" -> "你修改了记忆"
        "organizer" -> "已采用整理"
        else -> "TA 更新了记忆"
    }
}

@Composable
private fun MemorySnapshot(rows: List<MemoryEntity>) {
    // An empty list shows only the placeholder, because the loop below adds nothing.
    if (rows.isEmpty()) Text("（无）", fontSize = 13.sp)
    rows.forEach { memory ->
        Text(memory.name + "：" + memory.summary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Text(MemoryContext.timing(memory), fontSize = 12.sp)
        // Each decoded detail becomes its own bulleted line under the summary.
        MemoryDetails.decode(memory.details).forEach {
            Text("· $it", fontSize = 13.sp)
        }
        val traces = MemoryContext.traces(memory)
        // Shows a trace count when traces exist and a no-source text when there are none.
        Text(if (traces.isEmpty()) "未关联原消息" else "保留 ${traces.size} 项来源关联", fontSize = 12.sp)
    }
}
