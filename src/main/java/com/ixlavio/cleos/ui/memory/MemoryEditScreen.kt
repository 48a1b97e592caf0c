package com.ixlavio.cleos.ui.memory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.MemoryContext
import com.ixlavio.cleos.data.MemoryDetails
import com.ixlavio.cleos.data.MemoryRules
import com.ixlavio.cleos.data.db.MemoryEntity
import com.ixlavio.cleos.glass.GlassIconButton
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.GlassAlertDialog
import com.ixlavio.cleos.ui.common.GlassPage
import com.ixlavio.cleos.ui.common.GlassTextField
import com.ixlavio.cleos.ui.common.GlassTopBar
import com.ixlavio.cleos.ui.common.appViewModel
import com.ixlavio.cleos.ui.common.topBarHeight
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/** One memory: its name, summary and details (one per line), saved as the user's edit. */
class MemoryEditViewModel(private val container: AppContainer, private val id: Long) : ViewModel() {
    var memory by mutableStateOf<MemoryEntity?>(null)
        private set
    var loaded by mutableStateOf(false)
        private set
    var name by mutableStateOf("")
    var summary by mutableStateOf("")
    var details by mutableStateOf("")
    /** Set when the changes screen handed this memory over for checking. */
    var notice by mutableStateOf<String?>(null)
        private set
    val companionId: Long get() = memory?.companionId ?: 0L

    suspend fun load() {
        val row = container.db.memories().get(id)
        memory = row
        row?.let { name = it.name; summary = it.summary; details = MemoryDetails.decode(it.details).joinToString("\n") }
        container.handoff.take(id)?.let { request ->
            notice = if (row != null && request.integrity == MemoryIntegrity.of(row)) "整理建议请你核对这条记忆。"
            else "这条记忆在建议之后已经改过，请按现在的内容核对。"
        }
        loaded = true
    }

    /** Stores the fields as the user's edit; traces of unchanged parts stay. */
    suspend fun save() {
        val before = checkNotNull(memory) { "记忆已移除" }
        val edited = before.copy(name = name.trim(), summary = summary.trim(),
            details = MemoryDetails.encode(MemoryRules.unique(details.lines())))
        container.memoryStore.write(before.companionId, listOf(before), listOf(MemoryContext.revised(before, edited)), "manual", "user")
        load()
    }

    /** Forgets the memory and every change that carried it. */
    suspend fun delete() {
        val row = checkNotNull(memory) { "记忆已移除" }
        container.memoryStore.forget(row.companionId, row)
    }
}

@Composable
fun MemoryEditScreen(id: Long, onBack: () -> Unit, onDeleted: () -> Unit) {
    val vm = appViewModel(key = "memory-$id") { MemoryEditViewModel(it, id) }
    val container = com.ixlavio.cleos.ui.common.appContainer()
    val palette = LocalGlassPalette.current
    val scope = rememberCoroutineScope()
    var problem by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    LaunchedEffect(id) { if (!vm.loaded) vm.load() }
    fun run(action: suspend () -> Unit) {
        problem = null
        scope.launch {
            try { action() } catch (e: CancellationException) { throw e } catch (e: Exception) { problem = e.message ?: "没有完成" }
        }
    }
    val top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + topBarHeight
    val bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    GlassPage(
        topBar = { page ->
            GlassTopBar(
                title = "编辑记忆",
                backdrop = page,
                leading = { GlassIconButton(Icons.AutoMirrored.Rounded.ArrowBack, "返回", onBack, page) },
                trailing = {
                    if (vm.memory != null) {
                        GlassIconButton(Icons.Rounded.DeleteOutline, "删除", { confirmDelete = true }, page)
                        GlassIconButton(Icons.Rounded.Check, "保存", { run { vm.save(); onBack() } }, page)
                    }
                },
            )
        },
    ) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(start = 14.dp, top = top + 12.dp, end = 14.dp, bottom = bottom + 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val memory = vm.memory
            if (vm.loaded && memory == null) Text("这条记忆已经不在了。", color = palette.contentSecondary)
            if (memory != null) {
                vm.notice?.let { Text(it, color = palette.accentContent, fontSize = 13.sp) }
                GlassSurface(Modifier.fillMaxWidth(), shape = GlassShape.Rounded(22.dp)) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        GlassTextField(vm.name, { vm.name = it }, Modifier.fillMaxWidth(), label = { Text("话题") }, singleLine = true)
                        GlassTextField(vm.summary, { vm.summary = it }, Modifier.fillMaxWidth(), label = { Text("一句话摘要") })
                        GlassTextField(vm.details, { vm.details = it }, Modifier.fillMaxWidth(), label = { Text("细节（每行一条）") }, minLines = 3)
                        Text(MemoryContext.timing(memory), color = palette.contentSecondary, fontSize = 12.sp)
                    }
                }
                MemorySources(memory) { message -> scope.launch { openMemoryChat(container, vm, message, onDeleted) } }
            }
            problem?.let { Text(it, color = palette.error, fontSize = 13.sp) }
        }
    }
    if (confirmDelete) {
        GlassAlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("删除这条记忆？") },
            text = { Text("相关的改动记录会一起清除，TA 之后也不会自动记回同样的内容。") },
            confirmButton = { TextButton(onClick = { confirmDelete = false; run { vm.delete(); onDeleted() } }) { Text("删除", color = palette.error) } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("留着") } },
        )
    }
}
