/*
 * Shows a modal confirmation before a group chat is deleted, naming the group and saying its
 * messages go with it while members' private chats stay. The dialog only reports the choice:
 * Cancel, a back press or a tap outside call onDismiss, and the delete button calls onDelete. It
 * never hides itself, so the caller must stop showing it after either callback.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette

/** 删除群的确认对话框。 */
@Composable
fun DeleteGroupDialog(
    name: String,
    onDismiss: () -> Unit,
    onDelete: () -> Unit,
) {
    // Colours come from the surrounding glass theme, so the dialog matches the screen it opens
    // over.
    val palette = LocalGlassPalette.current
    Dialog(onDismissRequest = onDismiss) {
        GlassSurface(
            modifier = Modifier.fillMaxWidth(),
            style = palette.card,
            contentPadding = PaddingValues(22.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Text(
                    "删除这个群聊？",
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = palette.content,
                )
                // The name is inserted as given, so an empty name shows empty brackets.
                Text(
                    "「$name」的群消息会一起删除。成员的私聊会保留。",
                    color = palette.contentSecondary,
                )
                // Alignment.End puts both buttons at the right edge of the column.
                Row(
                    modifier = Modifier.align(Alignment.End),
                ) {
                    TextButton(onClick = onDismiss) { Text("取消", color = palette.content) }
                    // Deleting does not also call onDismiss, so the caller must close the dialog
                    // itself.
                    TextButton(onClick = onDelete) {
                        // The error colour marks this as the destructive choice.
                        Text("删除", color = palette.error)
                    }
                }
            }
        }
    }
}
