package com.ixlavio.cleos.ui.feed

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.AddAPhoto
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.FeedComments
import com.ixlavio.cleos.data.FeedInteractions
import com.ixlavio.cleos.data.MessageImages
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.FeedPostEntity
import com.ixlavio.cleos.glass.GlassIconButton
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.Dates
import com.ixlavio.cleos.ui.common.GlassAlertDialog
import com.ixlavio.cleos.ui.common.GlassChip
import com.ixlavio.cleos.ui.common.GlassDialogPill
import com.ixlavio.cleos.ui.common.GlassPage
import com.ixlavio.cleos.ui.common.GlassTextField
import com.ixlavio.cleos.ui.common.GlassTopBar
import com.ixlavio.cleos.ui.common.appContainer
import com.ixlavio.cleos.ui.common.topBarHeight
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The moments feed: cover and bio, the composer, posts with their action bar and comments. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FeedScreen(onBack: () -> Unit, onOpenImage: (String) -> Unit) {
    val c = appContainer()
    val palette = LocalGlassPalette.current
    val scope = rememberCoroutineScope()
    val posts = remember(c) { c.feed.posts }.collectAsState(initial = emptyList())
    val settings = remember(c) { c.settings.settings }.collectAsState(initial = AppSettings())
    val companions = remember(c) { c.companions.all }.collectAsState(initial = emptyList())
    val current = remember(c) { c.companions.current }.collectAsState(initial = null)
    val busy = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    val composing = remember { mutableStateOf(false) }
    val draft = remember { mutableStateOf("") }
    val photoDraft = remember { mutableStateOf("") }
    val replyTo = remember { mutableStateOf<String?>(null) }
    val commenting = remember { mutableStateOf<Long?>(null) }
    val recipient = remember { mutableStateOf<Long?>(null) }
    val forwarding = remember { mutableStateOf<FeedPostEntity?>(null) }
    val deleting = remember { mutableStateOf<FeedPostEntity?>(null) }
    val editingBio = remember { mutableStateOf(false) }
    val bio = remember { mutableStateOf("") }
    val pickPhotos = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(9)) { uris ->
        if (uris.isNotEmpty()) act(scope, busy, problem) { importFeedPhotos(uris, c, photoDraft) }
    }
    val pickCover = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri != null) act(scope, busy, problem) { importFeedCover(c, uri, settings) }
    }
    val imageOnly = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
    val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    fun nameOf(id: Long) = if (id == 0L) settings.value.userName.ifBlank { "我" } else companions.value.find { it.id == id }?.name ?: "TA"

    GlassPage(
        topBar = { page ->
            GlassTopBar(
                title = "朋友圈",
                backdrop = page,
                leading = { GlassIconButton(Icons.AutoMirrored.Rounded.ArrowBack, "返回", onBack, backdrop = page) },
                trailing = { GlassIconButton(Icons.Rounded.AddAPhoto, "发动态", { composing.value = true; commenting.value = null }, backdrop = page) },
            )
        },
    ) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = androidx.compose.foundation.layout.PaddingValues(bottom = 32.dp)) {
            item(key = "header") {
                Box(Modifier.fillMaxWidth().height(topInset + topBarHeight + 180.dp).clickable { pickCover.launch(imageOnly) }) {
                    settings.value.feedCover?.let { cover ->
                        AsyncImage(c.images.file(cover), "朋友圈封面", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    }
                    Text(nameOf(0), Modifier.align(Alignment.BottomEnd).padding(16.dp), color = palette.content, fontSize = 18.sp)
                }
                if (editingBio.value) {
                    Column(Modifier.padding(horizontal = 16.dp)) {
                        GlassTextField(bio.value, { bio.value = it }, Modifier.fillMaxWidth(), placeholder = { Text("写点简介") })
                        TextButton({ act(scope, busy, problem) { saveBio(c, bio.value, settings, editingBio) } }) { Text("保存") }
                    }
                } else {
                    Text(
                        settings.value.feedBio.ifBlank { "点这里写简介" },
                        Modifier.fillMaxWidth().clickable { bio.value = settings.value.feedBio; editingBio.value = true }.padding(16.dp),
                        color = palette.contentSecondary, fontSize = 13.sp,
                    )
                }
                problem.value?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = palette.error, fontSize = 13.sp) }
            }
            if (composing.value) item(key = "composer") {
                val photos = MessageImages.decode(photoDraft.value)
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    GlassTextField(draft.value, { draft.value = it }, Modifier.fillMaxWidth(), minLines = 3, placeholder = { Text("这一刻的想法…") })
                    FeedPhotos(photos, onOpenImage, compact = true, onRemove = { img ->
                        photoDraft.value = MessageImages.encode(photos - img) ?: ""
                        act(scope, busy, problem) { deletePhoto(c, img) }
                    })
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (photos.size < 9) GlassDialogPill("照片", { pickPhotos.launch(imageOnly) }, compact = true)
                        GlassDialogPill("取消", { composing.value = false; act(scope, busy, problem) { discardPhotos(c, photoDraft) } }, compact = true)
                        GlassDialogPill("发表", {
                            act(scope, busy, problem) { submitDraft(null, c, draft.value, photos, replyTo, photoDraft, composing, commenting, draft) }
                        }, enabled = !busy.value && (draft.value.isNotBlank() || photos.isNotEmpty()), primary = true, compact = true)
                    }
                }
            }
            items(posts.value, key = { it.id }) { post ->
                FeedPost(post, ::nameOf, c, scope, draft, replyTo, commenting, recipient, busy, problem, companions, forwarding, deleting, onOpenImage)
            }
        }
    }
    forwarding.value?.let { post ->
        GlassAlertDialog(
            onDismissRequest = { forwarding.value = null },
            title = { Text("转发给") },
            text = {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    companions.value.forEach { ta -> GlassChip(ta.name, recipient.value == ta.id, { recipient.value = ta.id }, compact = true) }
                }
            },
            confirmButton = {
                GlassDialogPill("发送", {
                    val id = recipient.value ?: return@GlassDialogPill
                    act(scope, busy, problem) { forwardPost(c, id, post, current, settings, companions, forwarding) }
                }, enabled = recipient.value != null, primary = true)
            },
            dismissButton = { GlassDialogPill("取消", { forwarding.value = null }) },
        )
    }
    deleting.value?.let { post ->
        GlassAlertDialog(
            onDismissRequest = { deleting.value = null },
            title = { Text("删除这条动态？") },
            confirmButton = { GlassDialogPill("删除", { act(scope, busy, problem) { deleteFeedPost(c, post, deleting) } }, primary = true) },
            dismissButton = { GlassDialogPill("取消", { deleting.value = null }) },
        )
    }
}

@Composable
private fun FeedPost(
    post: FeedPostEntity,
    nameOf: (Long) -> String,
    c: AppContainer,
    scope: CoroutineScope,
    draft: MutableState<String>,
    replyTo: MutableState<String?>,
    commenting: MutableState<Long?>,
    recipient: MutableState<Long?>,
    busy: MutableState<Boolean>,
    problem: MutableState<String?>,
    companions: androidx.compose.runtime.State<List<CompanionEntity>>,
    forwarding: MutableState<FeedPostEntity?>,
    deleting: MutableState<FeedPostEntity?>,
    onOpenImage: (String) -> Unit,
) {
    val palette = LocalGlassPalette.current
    val menu = remember { mutableStateOf(false) }
    val expanded = remember { mutableStateOf(false) }
    val handler = LocalUriHandler.current
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(nameOf(post.authorId), color = palette.accentContent, fontSize = 15.sp)
        val long = post.content.length > 140
        if (post.content.isNotBlank()) Text(if (long && !expanded.value) post.content.take(140) + "…" else post.content, color = palette.content, fontSize = 15.sp)
        if (long) Text(if (expanded.value) "收起" else "全文", Modifier.clickable(onClick = ExpandToggleAction(expanded)), color = palette.accentContent, fontSize = 14.sp)
        post.sourceUrl?.let { link ->
            Text(post.sourceTitle ?: link, Modifier.clickable(onClick = OpenSourceAction(this, handler, link, problem)), color = palette.contentSecondary, fontSize = 13.sp)
        }
        FeedPhotos(MessageImages.decode(post.images), onOpenImage)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(Dates.chatStamp(post.createdAt), Modifier.weight(1f), color = palette.contentTertiary, fontSize = 12.sp)
            if (menu.value) FeedWeChatActions(menu, 60f, post, scope, c, draft, replyTo, commenting, recipient, busy, problem, companions, forwarding, deleting)()
            Icon(Icons.Rounded.MoreHoriz, "更多", Modifier.padding(start = 6.dp).size(28.dp).clickable(onClick = ToggleMenuAction(menu)), tint = palette.accentContent)
        }
        val comments = FeedComments.decode(post.comments)
        // The user's like, then the companions' (kept with their visits to the post).
        val likers = listOfNotNull(0L.takeIf { post.liked }) + FeedInteractions.decode(post.interactions).filter { it.liked }.map { it.taId }
        if (likers.isNotEmpty() || comments.isNotEmpty()) {
            Column(Modifier.fillMaxWidth().background(palette.content.copy(alpha = .05f)).padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (likers.isNotEmpty()) Text("♥ " + likers.joinToString("，") { nameOf(it) }, color = palette.accentContent, fontSize = 13.sp)
                comments.forEach { comment ->
                    val target = comment.replyTo?.let { id -> comments.firstOrNull { it.id == id } }
                    Text(
                        nameOf(comment.authorId) + (target?.let { "回复" + nameOf(it.authorId) } ?: "") + "：" + comment.content,
                        Modifier.fillMaxWidth().clickable(onClick = ReplyToCommentAction(comment, post, draft, replyTo, commenting)),
                        color = palette.content, fontSize = 13.sp,
                    )
                }
            }
        }
        if (commenting.value == post.id) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GlassTextField(draft.value, { draft.value = it }, Modifier.weight(1f), singleLine = true,
                    placeholder = { Text(replyTo.value?.let { "回复" } ?: "评论") })
                GlassDialogPill("发送", {
                    act(scope, busy, problem) { submitDraft(post.id, c, draft.value, emptyList(), replyTo, mutableStateOf(""), mutableStateOf(false), commenting, draft) }
                }, enabled = !busy.value && draft.value.isNotBlank(), primary = true, compact = true)
            }
        }
    }
}

/** One button of the post action bar: [icon] and [label] in [tint]. */
@Composable
fun WeChatBarAction(icon: ImageVector, label: String, tint: Color, enabled: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.height(38.dp).clickable(enabled = enabled, onClick = onClick).padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Icon(icon, null, Modifier.size(18.dp), tint = tint)
        Text(label, color = tint, fontSize = 14.sp)
    }
}

/** The thin line between two [WeChatBarAction]s. */
@Composable
fun WeChatBarDivider() {
    Box(Modifier.width(1.dp).height(20.dp).background(Color(0xFF3A3A3A)))
}

/**
 * Runs [block] on [scope] with [busy] set, clearing [problem] first; a failure shows its message
 * as the problem.
 */
internal fun act(scope: CoroutineScope, busy: MutableState<Boolean>, problem: MutableState<String?>, block: suspend () -> Unit) {
    scope.launch {
        busy.value = true
        problem.value = null
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            problem.value = e.message ?: "没有完成，请再试一次"
        } finally {
            busy.value = false
        }
    }
}

/** Drops the photo draft and its files (a published post holds its own copies). */
internal suspend fun discardPhotos(c: AppContainer, photoDraft: MutableState<String>) {
    c.images.delete(MessageImages.decode(photoDraft.value).map { it.file })
    photoDraft.value = ""
}
