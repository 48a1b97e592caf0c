package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil3.compose.AsyncImage
import com.ixlavio.cleos.data.db.StickerEntity
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.appContainer

/** Height of the open sticker drawer under the composer. */
val StickerDrawerHeight: Dp = 260.dp

/** The sticker grid: tap sends, long press offers rename and delete, the first tile imports a picture. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun StickerDrawer(
    stickers: List<StickerEntity>,
    onSend: (StickerEntity) -> Unit,
    onImportSticker: () -> Unit,
    onEditSticker: (StickerEntity) -> Unit,
    onRequestDelete: (StickerEntity) -> Unit,
    enabled: Boolean,
) {
    val c = appContainer()
    val palette = LocalGlassPalette.current
    LazyVerticalGrid(
        columns = GridCells.Fixed(4),
        modifier = Modifier.fillMaxWidth().height(StickerDrawerHeight),
        contentPadding = PaddingValues(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item(key = "import") {
            Box(
                Modifier.aspectRatio(1f).clip(RoundedCornerShape(14.dp))
                    .combinedClickable(enabled = enabled, onClickLabel = "导入表情包", onClick = onImportSticker),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Rounded.Add, "导入表情包", Modifier.size(26.dp), palette.content.copy(alpha = if (enabled) 0.8f else 0.35f))
            }
        }
        items(stickers, key = { it.id }) { sticker ->
            var menu by remember { mutableStateOf(false) }
            Box {
                AsyncImage(
                    model = c.images.file(sticker.file),
                    contentDescription = sticker.name,
                    modifier = Modifier.aspectRatio(1f).clip(RoundedCornerShape(14.dp))
                        .combinedClickable(enabled = enabled, onLongClick = { menu = true }) { onSend(sticker) },
                    contentScale = ContentScale.Fit,
                )
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(text = { Text("改名和描述") }, onClick = { menu = false; onEditSticker(sticker) })
                    DropdownMenuItem(text = { Text("删除") }, onClick = { menu = false; onRequestDelete(sticker) })
                }
            }
        }
    }
}

/** Names a new sticker or renames a saved one. */
@Composable
fun StickerDialog(
    draft: StickerDraft,
    problem: String?,
    onSave: (name: String, description: String) -> Unit,
    onDismiss: () -> Unit,
) {
    val c = appContainer()
    val palette = LocalGlassPalette.current
    val old = (draft as? StickerDraft.Edit)?.sticker
    var name by remember(draft) { mutableStateOf(old?.name ?: "") }
    var description by remember(draft) { mutableStateOf(old?.description ?: "") }
    val file = when (draft) {
        is StickerDraft.New -> draft.picked.file
        is StickerDraft.Edit -> c.images.file(draft.sticker.file)
    }
    Dialog(onDismissRequest = onDismiss) {
        GlassSurface(Modifier.fillMaxWidth(), style = palette.card, contentPadding = PaddingValues(20.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(if (old == null) "保存表情包" else "编辑表情包", color = palette.content, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                AsyncImage(model = file, contentDescription = name, modifier = Modifier.size(96.dp).align(Alignment.CenterHorizontally))
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("名字") }, singleLine = true)
                OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = { Text("描述（TA 看图时读到的意思）") })
                if (problem != null) Text(problem, color = palette.error, fontSize = 12.sp)
                Row(Modifier.align(Alignment.End)) {
                    TextButton(onClick = onDismiss) { Text("取消", color = palette.content) }
                    TextButton(onClick = { onSave(name, description) }, enabled = name.isNotBlank()) { Text("保存", color = palette.accentContent) }
                }
            }
        }
    }
}

@Composable
fun DeleteStickerDialog(sticker: StickerEntity, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    val palette = LocalGlassPalette.current
    Dialog(onDismissRequest = onDismiss) {
        GlassSurface(Modifier.fillMaxWidth(), style = palette.card, contentPadding = PaddingValues(20.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("删除表情包「${sticker.name}」？", color = palette.content, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                Row(Modifier.align(Alignment.End)) {
                    TextButton(onClick = onDismiss) { Text("取消", color = palette.content) }
                    TextButton(onClick = onConfirm) { Text("删除", color = palette.error) }
                }
            }
        }
    }
}
