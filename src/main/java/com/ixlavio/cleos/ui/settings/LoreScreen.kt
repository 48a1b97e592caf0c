package com.ixlavio.cleos.ui.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixlavio.cleos.data.db.LoreEntity
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.GlassAlertDialog
import com.ixlavio.cleos.ui.common.appViewModel
import com.ixlavio.cleos.ui.common.GlassSwitch
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** The current TA's lore (world book): import a file, open, switch on/off, select and delete entries. */
@Composable
fun LoreScreen(onBack: () -> Unit, onOpenEntry: (Long) -> Unit) {
    val vm = appViewModel { SettingsViewModel(it) }
    val c = vm.c
    val scope = rememberCoroutineScope()
    val palette = LocalGlassPalette.current
    val id = vm.companionId
    val entries by remember(id) { if (id > 0) vm.lore(id) else emptyFlow() }.collectAsStateWithLifecycle(emptyList())
    val note = remember { mutableStateOf<String?>(null) }
    val importing = remember { mutableStateOf(false) }
    val selecting = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf(emptySet<Long>()) }
    val confirmDelete = remember { mutableStateOf<Set<Long>?>(null) }
    val deleting = remember { mutableStateOf(false) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            importing.value = true
            scope.launch { ImportLoreAction(c, uri, id, note, importing)(this) }
        }
    }
    confirmDelete.value?.let { ids ->
        GlassAlertDialog(
            onDismissRequest = { confirmDelete.value = null },
            confirmButton = {
                TextButton({
                    deleting.value = true
                    scope.launch { DeleteSelectedLoreAction(c, id, ids, selected, note, confirmDelete, selecting, deleting)(this) }
                }, enabled = !deleting.value) { Text("删除") }
            },
            dismissButton = { TextButton({ confirmDelete.value = null }) { Text("取消") } },
            title = { Text("删除 ${ids.size} 条设定？") },
        )
    }
    SettingsScaffold("世界书设定", onBack) {
        Section(null) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Chip(if (importing.value) "导入中…" else "导入文件", false) { if (!importing.value) pick.launch(arrayOf("*/*")) }
                Chip("新建", false) {
                    scope.launch {
                        val now = System.currentTimeMillis()
                        onOpenEntry(c.db.lore().insert(LoreEntity(companionId = id, title = "新设定", content = "", source = "manual", createdAt = now, updatedAt = now)))
                    }
                }
                Chip("选择", selecting.value) { selecting.value = !selecting.value; selected.value = emptySet() }
                if (selecting.value && selected.value.isNotEmpty()) Chip("删除所选", false) { if (!deleting.value) confirmDelete.value = selected.value }
            }
            note.value?.let { Text(it, color = palette.contentSecondary, fontSize = 12.sp) }
        }
        entries.forEach { e ->
            Section(null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (selecting.value) Checkbox(e.id in selected.value, { ToggleLoreAction(e, selected)() })
                    Column(Modifier.weight(1f).clickable(onClick = if (selecting.value) ToggleLoreAction(e, selected) else OpenLoreAction(onOpenEntry, e))) {
                        Text(e.title, color = palette.content, fontSize = 15.sp)
                        Text(e.content.take(80), color = palette.contentSecondary, fontSize = 12.sp, maxLines = 2)
                    }
                    GlassSwitch(e.enabled, LoreEnabledSetter(scope, c, e))
                }
            }
        }
    }
}

/** Edits one lore entry: title, keys (comma separated), content, on/off. */
@Composable
fun LoreEditScreen(id: Long, onBack: () -> Unit) {
    val vm = appViewModel { SettingsViewModel(it) }
    val c = vm.c
    val scope = rememberCoroutineScope()
    var entry by remember { mutableStateOf<LoreEntity?>(null) }
    var title by remember { mutableStateOf("") }
    var keys by remember { mutableStateOf("") }
    var content by remember { mutableStateOf("") }
    val list = ListSerializer(String.serializer())
    LaunchedEffect(id) {
        c.db.lore().get(id)?.let { e ->
            entry = e
            title = e.title
            keys = runCatching { Json.decodeFromString(list, e.keys) }.getOrDefault(emptyList()).joinToString(", ")
            content = e.content
        }
    }
    SettingsScaffold("编辑设定", onBack) {
        val e = entry ?: return@SettingsScaffold
        Section(null) {
            OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("标题") }, singleLine = true)
            OutlinedTextField(keys, { keys = it }, Modifier.fillMaxWidth(), label = { Text("关键词（逗号分隔）") })
            OutlinedTextField(content, { content = it }, Modifier.fillMaxWidth(), label = { Text("内容") }, minLines = 6)
            Chip("保存", false) {
                scope.launch {
                    val words = keys.split(',', '，').map { it.trim() }.filter { it.isNotEmpty() }
                    c.db.lore().update(e.copy(title = title.trim(), keys = Json.encodeToString(list, words), content = content, updatedAt = System.currentTimeMillis()))
                    onBack()
                }
            }
        }
    }
}
