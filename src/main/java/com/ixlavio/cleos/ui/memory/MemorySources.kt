/*
 * Shows which chat messages a memory is linked to and lets the user open them. It reads the
 * memory's traces and offers a button that fetches each linked message through MemoryHistory into
 * the `originals` map, keyed by message id. A dialog then lists the traces grouped by message id.
 * Each group says which summary or detail it backs. Message text appears only after loading ends
 * and MemoryContext.matches accepts the fetched message. Opening a message fetches it again,
 * closes the dialog and passes it to onFound.
 */
package com.ixlavio.cleos.ui.memory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixlavio.cleos.data.db.MemoryEntity
import com.ixlavio.cleos.data.db.MessageEntity
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.GlassAlertDialog
import com.ixlavio.cleos.ui.common.appContainer

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.launch

@Composable
fun MemorySources(memory: MemoryEntity, onFound: (MessageEntity) -> Unit) {
    val container = appContainer()
    val palette = LocalGlassPalette.current
    val scope = rememberCoroutineScope()
    val traces = com.ixlavio.cleos.data.MemoryContext.traces(memory)
    // Keyed on memory.id, so switching to another memory closes the dialog and discards fetched
    // messages; loading and openFailed have no key and carry over.
    var showing by remember(memory.id) { mutableStateOf(false) }
    var originals by remember(memory.id) {
        mutableStateOf<Map<Long, com.ixlavio.cleos.data.db.MessageEntity?>>(emptyMap())
    }
    var loading by remember { mutableStateOf(false) }
    var openFailed by remember { mutableStateOf<String?>(null) }
    val history = remember {
        com.ixlavio.cleos.ai.MemoryHistory(container.db.messages(), container.db.conversations())
    }
    if (traces.isEmpty()) {
        Text("未关联原消息。旧记忆、导入和手动填写的内容不会自动补猜出处。",
            color = palette.contentSecondary, fontSize = 12.sp)
    } else {
        TextButton(onClick = {
            showing = true
            loading = true
            openFailed = null
            scope.launch {
                try {
                    // Fetches one trace at a time; when several traces share a message id,
                    // associate keeps the result of the last one, though every trace still makes
                    // its own call. The finally block clears loading even if a fetch throws.
                    originals = traces.associate {
                        it.messageId to history.source(memory.companionId, it)
                    }
                } finally {
                    loading = false
                }
            }
        }) { Text("查看关联聊天（${traces.map { it.messageId }.distinct().size} 条）") }
    }
    if (showing) {
        GlassAlertDialog(
            onDismissRequest = { showing = false },
            confirmButton = {
                TextButton({ showing = false }) { Text("关闭") }
            },
            title = { Text("关联聊天") },
            text = {
                Column(Modifier.fillMaxWidth().heightIn(max = 440.dp)
                    .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("关联聊天用于核对；记录时的背景不代表整条记忆逐字出自该消息。修改过的记忆内容会解除原关联。",
                        fontSize = 12.sp)
                    if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                    // groupBy keeps first-seen order, and the first trace in each group supplies
                    // the time, role and quote fields shown for the whole group.
                    traces.groupBy { it.messageId }.forEach { (id, links) ->
                        val first = links.first()
                        val source = originals[id]
                        // Without a fetched message, exact is false, so the text falls through to
                        // the missing-message notice.
                        val exact = source != null && com.ixlavio.cleos.data.MemoryContext.matches(first, source)
                        val time = Instant.ofEpochMilli(first.at).atZone(ZoneId.systemDefault())
                            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                        val units = links.joinToString("、") {
                            // The target prefix picks the label: summary targets get a fixed
                            // label, and every other target is looked up as a detail.
                            if (it.target.startsWith("summary:")) "一句话摘要"
                            else {
                                // The index is that of the first decoded detail whose hash-based
                                // target equals this one. When no detail matches, indexOfFirst
                                // gives -1, so the label reads 0.
                                val index = com.ixlavio.cleos.data.MemoryDetails.decode(memory.details)
                                    .indexOfFirst { detail ->
                                        "detail:${com.ixlavio.cleos.data.MemoryContext.hash(detail)}" == it.target
                                    }
                                "细节 ${index + 1}"
                            }
                        }
                        Text(units, fontSize = 13.sp)
                        Text(
                            "$time · ${if (first.role == "user") "你说的" else "TA 说的"} · " +
                                if (first.quoted) "记录时核对过摘录" else "记录时的最近用户消息",
                            fontSize = 12.sp)
                        // Hidden while the fetch runs; before any fetch, originals is empty and
                        // every source is null.
                        if (!loading) {
                            val text = when {
                                source == null -> "原消息已移除或无法访问。"
                                !exact -> "原消息已变化，需要重新核对。"
                                // Slices the quote only after the match check passes, and
                                // take(900) caps the output, so a 1200-character message shows its
                                // first 900 characters.
                                first.quoted -> source.content.substring(first.quoteStart, first.quoteEnd).take(900)
                                else -> source.content.take(900)
                            }
                            Text(text, fontSize = 14.sp)
                            if (source != null) {
                                TextButton(onClick = {
                                    scope.launch {
                                        // Fetches the message again instead of reusing source, so
                                        // a message removed after the dialog opened sets
                                        // openFailed instead of calling onFound.
                                        val current = history.source(memory.companionId, first)
                                        if (current == null) openFailed = "原消息已移除。"
                                        else {
                                            // The dialog is closed before onFound receives the
                                            // message.
                                            showing = false
                                            onFound(current)
                                        }
                                    }
                                }) { Text("查看原消息") }
                            }
                        }
                        HorizontalDivider()
                    }
                    // openFailed is cleared only when the list button is pressed again, so the
                    // notice stays visible while the dialog is reopened.
                    openFailed?.let { Text(it, color = palette.error) }
                }
            })
    }
}
