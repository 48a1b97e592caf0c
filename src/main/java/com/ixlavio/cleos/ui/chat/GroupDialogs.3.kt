/*
 * Shows a modal dialog for creating a group chat, where the user edits a group name and picks at
 * most two companions before confirming. The name and the selection live in saveable state inside
 * the dialog. The caller supplies the companion list, a busy flag and an error string, and
 * receives the final name and picked ids through onCreate. While busy is true, the text field,
 * companion rows, both buttons and outside dismissal are all disabled, so the caller decides when
 * the dialog closes.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette

@Composable
fun NewGroupDialog(
    tas: List<CompanionEntity>,
    busy: Boolean,
    problem: String,
    onCancel: () -> Unit,
    onCreate: (String, List<Long>) -> Unit,
) {
    val p = LocalGlassPalette.current
    // rememberSaveable keeps the typed name across configuration changes; it starts as a preset
    // name and is passed to onCreate exactly as typed, with no trimming.
    var name by rememberSaveable { mutableStateOf("一起聊聊") }
    // Ids are kept in tap order as a List; the toggle logic below is what keeps them free of
    // duplicates and capped at two.
    var picked by rememberSaveable { mutableStateOf<List<Long>>(emptyList()) }
    // Dismissing the dialog is ignored while a group is being created.
    val guardedCancel = remember(busy, onCancel) { { if (!busy) onCancel() } }
    // Routing dismissal through guardedCancel, rather than onCancel directly, is what stops a back
    // press or outside tap from closing the dialog mid-creation.
    Dialog(onDismissRequest = guardedCancel) {
        GlassSurface(
            modifier = Modifier.fillMaxWidth(),
            style = p.card,
            contentPadding = PaddingValues(20.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Text(
                    "新建群聊",
                    color = p.content,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "群 = 自动转述：你说的话先微调成群语境（去掉 Cleo 副标签），再由 ≤2 个「同意一起听」的 TA 交错接话 ≤2 轮。",
                    color = p.contentSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                TextField(
                    value = name,
                    onValueChange = { name = it },
                    singleLine = true,
                    enabled = !busy,
                    isError = problem.isNotBlank(),
                    label = { Text("群名") },
                    supportingText = { Text(problem, color = p.error) },
                    colors = glassTextFieldColors(p, isError = problem.isNotBlank()),
                    modifier = Modifier.fillMaxWidth(),
                )
                Text("邀请谁（≤2 个 TA）", color = p.contentSecondary, style = MaterialTheme.typography.labelMedium)
                // With no companions there are no rows to tap, so picked stays empty and onCreate
                // would receive an empty list.
                if (tas.isEmpty()) {
                    Text(
                        "还没有任何 TA，先去「TA」里捏一个。",
                        color = p.contentTertiary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    tas.forEach { ta ->
                        val selected = ta.id in picked
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(CleoShapes.Card)
                                .clickable(enabled = !busy) {
                                    // Tapping a selected row removes its id, and tapping an
                                    // unselected one adds it only while fewer than two are picked.
                                    // For example, with [3, 7], tapping 5 changes nothing, tapping
                                    // 3 gives [7], and tapping 5 after that gives [7, 5].
                                    picked =
                                        when {
                                            selected -> picked - ta.id
                                            picked.size < 2 -> picked + ta.id
                                            else -> picked
                                        }
                                }
                                .padding(vertical = 4.dp),
                        ) {
                            Text(
                                (if (selected) "✓ " else "○ ") + "${ta.name} · ${ScheduleDsl.checkpointLabel(ta.checkpoint)}",
                                color = if (selected) p.accentContent else p.content,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedButton(enabled = !busy, onClick = onCancel, border = ghostButtonBorder(p)) {
                        Text("取消", color = p.contentSecondary)
                    }
                    // The label switches to a progress text while busy; onCreate sends the current
                    // name and picked ids even when no companion is selected.
                    PrimaryButton(
                        text = if (busy) "带进群…" else "建群",
                        enabled = !busy,
                        onClick = { onCreate(name, picked) },
                    )
                }
            }
        }
    }
}
