/*
 * Shows a dialog where the user picks sessions from a DeepSeekPreview, narrows them with a title
 * search and chooses whether images come along, then passes the chosen ids and that flag to
 * onImport. Three pieces of state are held: query, selected and alsoImages. Two derived lists are
 * recomputed from them: the filtered list and the importable ids within it. Sessions whose
 * sourceKey is already in preview.imported are shown but cannot be selected. Selections survive
 * changes to the search, so the final set can include sessions not currently visible.
 */
package com.ixlavio.cleos.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.ixlavio.cleos.data.DeepSeekPreview
import com.ixlavio.cleos.ui.common.GlassAlertDialog
import com.ixlavio.cleos.ui.common.GlassTextField

@Composable
fun DeepSeekImportDialog(
    preview: DeepSeekPreview,
    onDismiss: () -> Unit,
    onImport: (Set<String>, Boolean) -> Unit,
) {
    // Keying remember on preview resets the search, selection and image flag whenever a different
    // preview is passed in.
    var query by remember(preview) { mutableStateOf("") }
    var selected by remember(preview) { mutableStateOf<Set<String>>(emptySet()) }

    // The query is trimmed before matching, and the title comparison ignores case.
    val list = remember(query, preview) {
        preview.sessions.filter { it.title.contains(query.trim(), ignoreCase = true) }
    }
    // Ids of the visible sessions that have not been imported yet
    val importableInList = remember(list, preview) {
        // Imported status is checked by sourceKey, but the set collects id, because selection and
        // onImport work on ids.
        list.filter { it.sourceKey !in preview.imported }.map { it.id }.toSet()
    }
    // The isNotEmpty guard matters because containsAll on an empty set is true, which would show
    // the deselect label with nothing to deselect. Example: visible importable {a,b} and selected
    // {a,b,c} make this true.
    val allInView = importableInList.isNotEmpty() && selected.containsAll(importableInList)
    var alsoImages by remember(preview) { mutableStateOf(false) }

    GlassAlertDialog(
        onDismissRequest = onDismiss,
        title = {},
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "选中的会话将归到「${preview.companionName}」",
                    style = MaterialTheme.typography.bodyMedium,
                )
                GlassTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    placeholder = { Text("搜索") },
                )
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The denominator is the total number of sessions, not the filtered or
                    // importable count, so the figure does not change while searching.
                    Text(
                        "已选 ${selected.size} / ${preview.sessions.size}",
                        modifier = Modifier.weight(1f),
                    )
                    // Only visible importable ids are added or removed. In the example above,
                    // clicking leaves {c} selected, so selections hidden by the search are
                    // untouched.
                    TextButton(
                        onClick = {
                            selected = if (allInView) selected - importableInList
                            else selected + importableInList
                        },
                        enabled = importableInList.isNotEmpty(),
                    ) {
                        Text(if (allInView) "取消全选" else "全选")
                    }
                }
                // The LazyColumn below is still composed when the list is empty. It just renders
                // no rows.
                if (list.isEmpty()) {
                    Text("没有找到会话")
                }
                // weight with fill = false lets the list shrink to its content, and the 245dp cap
                // keeps the controls below it on screen for long lists.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f, fill = false)
                        .heightIn(max = 245.dp),
                ) {
                    // Keying rows by id keeps each row's identity stable as the filter adds and
                    // removes items.
                    items(list, key = { it.id }) { s ->
                        val already = s.sourceKey in preview.imported
                        // The whole row is the toggle target. It is disabled for imported
                        // sessions, which is how they stay out of selected.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 44.dp)
                                .toggleable(
                                    value = s.id in selected,
                                    enabled = !already,
                                    role = Role.Checkbox,
                                    onValueChange = {
                                        selected = if (it) selected + s.id else selected - s.id
                                    },
                                ),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // onCheckedChange is null so the checkbox only displays state, and
                            // clicks go through the row's toggleable instead of being handled
                            // twice.
                            Checkbox(checked = s.id in selected, onCheckedChange = null, enabled = !already)
                            Column(
                                modifier = Modifier.weight(1f),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                Text(
                                    s.title,
                                    maxLines = 1,
                                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                                )
                                // Instant.toString gives ISO-8601 in UTC, so take(10) keeps the
                                // UTC date. For example, updatedAt 0 becomes 1970-01-01, which
                                // treats updatedAt as epoch milliseconds.
                                Text(
                                    (if (already) "已导入 · " else "") +
                                        "${java.time.Instant.ofEpochMilli(s.updatedAt).toString().take(10)} · ${s.count} 条",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
                // The image option is independent of which sessions are selected and is sent
                // alongside them on import.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .toggleable(
                            value = alsoImages,
                            role = Role.Checkbox,
                            onValueChange = { alsoImages = it },
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Checkbox(checked = alsoImages, onCheckedChange = null)
                    Text("同时导入图片")
                }
                Text("导入 DeepSeek 当时显示的那一版对话。", style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onImport(selected, alsoImages) },
                enabled = selected.isNotEmpty(),
            ) {
                // Import sends the whole selected set, including ids filtered out of view, and
                // stays disabled while nothing is selected.
                Text("导入")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
            ) {
                // Cancel only calls onDismiss, and nothing chosen here is passed on.
                Text("取消")
            }
        },
    )
}
