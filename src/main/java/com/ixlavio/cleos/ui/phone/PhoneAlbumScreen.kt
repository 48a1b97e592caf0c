package com.ixlavio.cleos.ui.phone

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.ixlavio.cleos.data.db.WorldAlbumPhotoEntity
import com.ixlavio.cleos.glass.GlassIconButton
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.GlassAlertDialog
import com.ixlavio.cleos.ui.common.GlassDialogPill
import com.ixlavio.cleos.ui.common.GlassPage
import com.ixlavio.cleos.ui.common.GlassTextField
import com.ixlavio.cleos.ui.common.GlassTopBar
import com.ixlavio.cleos.ui.common.appContainer
import com.ixlavio.cleos.ui.common.topBarHeight
import kotlinx.coroutines.launch

/** Photos an album holds at most; [com.ixlavio.cleos.data.WorldAlbum] refuses more. */
private const val AlbumLimit = 50

/**
 * A phone's album: the photos in a grid, + adds photos from the gallery, a tap opens a photo to
 * edit its caption or remove it. [taId] -1 is my own album.
 */
@Composable
fun PhoneAlbumScreen(
    taId: Long,
    taCreatedAt: Long,
    taName: String,
    isUserPhone: Boolean,
    bottomInset: Dp,
    onBack: () -> Unit,
) {
    val c = appContainer()
    val palette = LocalGlassPalette.current
    val scope = rememberCoroutineScope()
    val photos = remember(taId) { c.worldAlbum.observePhotos(taId) }.collectAsState(emptyList())
    // The album's revision when it was opened; writes made against an older one are refused.
    val revision = remember(taId) { c.worldAlbum.revision() }
    val importing = remember { mutableStateOf(false) }
    val importingProgress = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    // Whose album the open picker adds to, fixed when it was launched.
    val pickerOwner = remember { mutableLongStateOf(taId) }
    val pickerCreated = remember { mutableLongStateOf(taCreatedAt) }
    val pickerRevision = remember { mutableLongStateOf(revision) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(AlbumLimit)) { uris ->
        if (uris.isNotEmpty()) scope.launch {
            importPhotos(
                uris, (AlbumLimit - photos.value.size).coerceAtLeast(0), isUserPhone, pickerOwner.value, c, taName,
                importing, importingProgress, pickerCreated.value, pickerRevision.value, notice,
            )
        }
    }
    var selectedPhotoId by remember(taId) { mutableLongStateOf(0L) }
    val selected = photos.value.firstOrNull { it.id == selectedPhotoId }
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()

    GlassPage(
        topBar = { page ->
            GlassTopBar(
                title = if (isUserPhone) "我的相册" else "${taName}的相册",
                backdrop = page,
                subtitle = if (importing.value) "正在添入 ${importingProgress.value}" else "${photos.value.size}/$AlbumLimit 张",
                leading = { GlassIconButton(icon = Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回", onClick = onBack, backdrop = page) },
                trailing = {
                    GlassIconButton(
                        icon = Icons.Rounded.Add,
                        contentDescription = "添加照片",
                        onClick = {
                            launchPicker(taId, taCreatedAt, revision, picker, importing, photos, pickerOwner, pickerCreated, pickerRevision)
                        },
                        backdrop = page,
                        enabled = !importing.value,
                    )
                },
            )
        },
    ) {
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = statusTop + topBarHeight + 8.dp, bottom = bottomInset + 24.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (notice.value.isNotEmpty() || photos.value.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Text(
                        notice.value.ifEmpty { "相册还是空的，点右上角 + 从图库添入照片。" },
                        color = palette.contentSecondary,
                        fontSize = 13.sp,
                    )
                }
            }
            items(photos.value, key = { it.id }) { photo ->
                AsyncImage(
                    model = c.images.file(photo.file),
                    contentDescription = photo.caption.ifBlank { null },
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .clickable { selectedPhotoId = photo.id },
                )
            }
        }
    }

    if (selected != null) {
        val captionInput = remember(selected.id) { mutableStateOf(selected.caption) }
        GlassAlertDialog(
            onDismissRequest = { selectedPhotoId = 0L },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    AsyncImage(
                        model = c.images.file(selected.file),
                        contentDescription = null,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp).clip(RoundedCornerShape(12.dp)),
                    )
                    GlassTextField(
                        value = captionInput.value,
                        onValueChange = { captionInput.value = it.take(500) },
                        label = { Text("说明") },
                        maxLines = 4,
                    )
                }
            },
            confirmButton = {
                GlassDialogPill("保存说明", primary = true, onClick = {
                    selectedPhotoId = 0L
                    scope.launch { saveCaption(c, taId, taCreatedAt, revision, selected, isUserPhone, taName, captionInput, notice) }
                })
            },
            dismissButton = {
                GlassDialogPill("移除", onClick = {
                    selectedPhotoId = 0L
                    scope.launch { removePhotoFromAlbum(c, taId, taCreatedAt, revision, selected, isUserPhone, taName, notice) }
                })
            },
        )
    }
}

/**
 * Opens the gallery picker for this album, unless an import is running or the album is full. The
 * owner, its creation time and the album revision are kept for the import the picker's result starts.
 */
internal fun launchPicker(
    ownerId: Long,
    ownerCreatedAt: Long,
    revision: Long,
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    importing: MutableState<Boolean>,
    photos: State<List<WorldAlbumPhotoEntity>>,
    pickerOwner: MutableState<Long>,
    pickerCreated: MutableState<Long>,
    pickerRevision: MutableState<Long>,
) {
    if (importing.value || photos.value.size >= AlbumLimit) return
    pickerOwner.value = ownerId
    pickerCreated.value = ownerCreatedAt
    pickerRevision.value = revision
    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}
