package com.ixlavio.cleos.ui.diary

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import coil3.compose.AsyncImage
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.DiaryBlock
import com.ixlavio.cleos.data.DiaryBlocks
import com.ixlavio.cleos.data.MessageImage
import com.ixlavio.cleos.data.db.DiaryEntryEntity
import com.ixlavio.cleos.glass.GlassIconButton
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.CompactGlassDatePickerDialog
import com.ixlavio.cleos.ui.common.Dates
import com.ixlavio.cleos.ui.common.GlassAlertDialog
import com.ixlavio.cleos.ui.common.GlassChip
import com.ixlavio.cleos.ui.common.GlassPage
import com.ixlavio.cleos.ui.common.GlassTopBar
import com.ixlavio.cleos.ui.common.appContainer
import com.ixlavio.cleos.ui.common.appViewModel
import com.ixlavio.cleos.ui.common.topBarHeight
import java.time.LocalDate
import kotlinx.coroutines.launch

/** Reads and writes one diary entry; [id] 0 is a new entry. Writes run on the app scope so leaving
 *  the screen does not cancel them. */
class DiaryEditorViewModel(private val c: AppContainer, private val id: Long) : ViewModel() {

    suspend fun load(): DiaryEntryEntity? = if (id > 0L) c.db.diary().get(id) else null

    /** Saves the entry (its blocks as JSON) and drops the picture files it no longer holds; returns the row id. */
    suspend fun save(old: DiaryEntryEntity?, title: String, blocks: List<DiaryBlock>, secret: Boolean, day: Long): Long {
        val now = System.currentTimeMillis()
        // Empty text blocks between pictures are not kept.
        val kept = blocks.filter { it.image != null || it.text.isNotBlank() }
        val entry = old?.copy(title = title.trim(), blocks = DiaryBlocks.encode(kept), secret = secret, day = day, updatedAt = now)
            ?: DiaryEntryEntity(day = day, title = title.trim(), blocks = DiaryBlocks.encode(kept), createdAt = now, updatedAt = now, secret = secret)
        val saved = c.db.diary().save(entry)
        val gone = DiaryBlocks.images(DiaryBlocks.decode(old?.blocks)).map { it.file } - DiaryBlocks.images(kept).map { it.file }.toSet()
        if (gone.isNotEmpty()) c.images.delete(gone)
        return saved
    }

    suspend fun delete(entry: DiaryEntryEntity) {
        c.db.diary().delete(entry.id)
        c.images.delete(DiaryBlocks.images(DiaryBlocks.decode(entry.blocks)).map { it.file })
    }
}

/** Writes a new diary entry or a secret, or edits/deletes one; an entry a TA wrote is read only. */
@Composable
fun DiaryEditorScreen(
    id: Long,
    secret: Boolean,
    initialDay: Long?,
    onBack: () -> Unit,
    onOpenImage: (String) -> Unit,
) {
    val c = appContainer()
    val vm = appViewModel("diary-$id") { DiaryEditorViewModel(it, id) }
    val palette = LocalGlassPalette.current
    var loaded by remember { mutableStateOf(id <= 0L) }
    var entry by remember { mutableStateOf<DiaryEntryEntity?>(null) }
    var title by remember { mutableStateOf("") }
    val blocks = remember { mutableStateListOf(DiaryBlock()) }
    val imported = remember { mutableStateListOf<String>() }
    var isSecret by remember { mutableStateOf(secret) }
    var day by remember { mutableStateOf(initialDay ?: Dates.today().toEpochDay()) }
    var picking by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    LaunchedEffect(id) {
        vm.load()?.let { e ->
            entry = e
            title = e.title
            blocks.clear()
            blocks.addAll(DiaryBlocks.decode(e.blocks).ifEmpty { listOf(DiaryBlock()) })
            isSecret = e.secret
            day = e.day
        }
        loaded = true
    }
    val readOnly = entry?.author == "ai"
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        c.appScope.launch {
            for (uri in uris) {
                val image = runCatching { c.images.import(uri, prefix = "diary-") }.getOrNull() ?: continue
                imported.add(image.file)
                blocks.add(DiaryBlock(image = MessageImage(image.file, image.width, image.height)))
                blocks.add(DiaryBlock())
            }
        }
    }
    val canSave = loaded && !readOnly && (title.isNotBlank() || blocks.any { it.image != null || it.text.isNotBlank() })
    val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    GlassPage(
        topBar = { page ->
            GlassTopBar(
                title = when {
                    readOnly -> "TA 的日记"
                    isSecret -> if (entry == null) "写小秘密" else "小秘密"
                    else -> if (entry == null) "写日记" else "日记"
                },
                backdrop = page,
                subtitle = Dates.full(LocalDate.ofEpochDay(day)),
                leading = { GlassIconButton(Icons.AutoMirrored.Rounded.ArrowBack, "返回", onBack, page) },
                trailing = {
                    if (entry != null) GlassIconButton(Icons.Rounded.Delete, "删除", { confirmDelete = true }, page)
                    if (!readOnly) GlassIconButton(Icons.Rounded.Check, "保存", {
                        val old = entry
                        val list = blocks.toList()
                        val unused = imported - DiaryBlocks.images(list).map { it.file }.toSet()
                        c.appScope.launch {
                            vm.save(old, title, list, isSecret, day)
                            if (unused.isNotEmpty()) c.images.delete(unused)
                        }
                        onBack()
                    }, page, enabled = canSave)
                },
            )
        },
    ) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = topInset + topBarHeight + 8.dp, end = 16.dp, bottom = bottomInset + 40.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (entry?.lockedForUser == true) {
                item { Text(entry?.publicHint?.ifBlank { null } ?: "有些话，暂时想留给自己", color = palette.contentSecondary) }
                return@LazyColumn
            }
            if (!readOnly) item(key = "options") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    GlassChip(Dates.monthDay(LocalDate.ofEpochDay(day)), false, { picking = true })
                    GlassChip("小秘密", isSecret, { isSecret = !isSecret })
                    GlassChip("添加图片", false, {
                        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    })
                }
            }
            item(key = "title") {
                TextField(title, { title = it.take(60) }, Modifier.fillMaxWidth(), readOnly = readOnly,
                    placeholder = { Text("标题") }, singleLine = true)
            }
            itemsIndexed(blocks) { index, block ->
                val image = block.image
                if (image != null) {
                    Box {
                        AsyncImage(
                            model = c.attachmentFile(image.file), contentDescription = null, contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp).clip(RoundedCornerShape(16.dp))
                                .clickable { onOpenImage(image.file) },
                        )
                        if (!readOnly) IconButton(onClick = { blocks.removeAt(index) }, Modifier.align(Alignment.TopEnd)) {
                            Icon(Icons.Rounded.Close, "移除图片")
                        }
                    }
                } else {
                    TextField(block.text, { blocks[index] = block.copy(text = it) }, Modifier.fillMaxWidth(), readOnly = readOnly,
                        placeholder = { if (index == 0) Text(if (isSecret) "只写给自己的话…" else "今天发生了什么…") },
                        textStyle = androidx.compose.ui.text.TextStyle(fontSize = 16.sp, lineHeight = 24.sp))
                }
            }
        }
    }

    if (picking) {
        CompactGlassDatePickerDialog(
            initialDate = LocalDate.ofEpochDay(day),
            onDismiss = { picking = false },
            onConfirm = { day = it.toEpochDay(); picking = false },
        )
    }
    if (confirmDelete) {
        GlassAlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("删除这篇日记？") },
            text = { Text("删除后无法恢复。") },
            confirmButton = {
                TextButton(onClick = {
                    val unused = imported.toList()
                    entry?.let { e -> c.appScope.launch { vm.delete(e); if (unused.isNotEmpty()) c.images.delete(unused) } }
                    confirmDelete = false
                    onBack()
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("取消") } },
        )
    }
}
