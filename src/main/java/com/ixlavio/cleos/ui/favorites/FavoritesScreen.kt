package com.ixlavio.cleos.ui.favorites

import android.media.MediaPlayer
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.FavoriteContent
import com.ixlavio.cleos.data.FavoritePart
import com.ixlavio.cleos.data.StickerText
import com.ixlavio.cleos.data.db.FavoriteEntity
import com.ixlavio.cleos.glass.GlassIconButton
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.Dates
import com.ixlavio.cleos.ui.common.GlassPage
import com.ixlavio.cleos.ui.common.GlassTextField
import com.ixlavio.cleos.ui.common.GlassTopBar
import com.ixlavio.cleos.ui.common.appContainer
import com.ixlavio.cleos.ui.common.topBarHeight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One row of the favorites list: the favorite with its decoded parts. */
data class FavoriteCard(val favorite: FavoriteEntity, val parts: List<FavoritePart>)

/** Every favorite, newest first: who said it, the first words and the note. */
@Composable
fun FavoritesScreen(onBack: () -> Unit, onOpenFavorite: (Long) -> Unit) {
    val container = appContainer()
    val palette = LocalGlassPalette.current
    val favorites by container.favorites.all.collectAsStateWithLifecycle(emptyList())
    val cards = remember(favorites) { favorites.map { FavoriteCard(it, FavoriteContent.decode(it.parts)) } }
    val top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + topBarHeight
    val bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    GlassPage(
        topBar = { page ->
            GlassTopBar(title = "收藏", backdrop = page, subtitle = "${cards.size} 条",
                leading = { GlassIconButton(Icons.AutoMirrored.Rounded.ArrowBack, "返回", onBack, page) })
        },
    ) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(14.dp, top + 12.dp, 14.dp, bottom + 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (cards.isEmpty()) item { Text("还没有收藏。在聊天里长按消息就能收藏。", Modifier.padding(12.dp), color = palette.contentSecondary) }
            items(cards.size, key = FavoriteItemKeys({ it.favorite.id }, cards), contentType = FavoriteItemContentTypes(NoFavoriteItemKey, cards)) { index ->
                val card = cards[index]
                GlassSurface(Modifier.fillMaxWidth().clickable { onOpenFavorite(card.favorite.id) }, shape = GlassShape.Rounded(18.dp), contentPadding = PaddingValues(14.dp)) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(card.parts.map { it.name }.distinct().joinToString("、") + " · " + Dates.chatStamp(card.favorite.createdAt),
                            color = palette.contentSecondary, fontSize = 12.sp)
                        Text(card.parts.firstOrNull()?.let { part -> StickerText.plain(part.text).ifBlank { if (part.audio != null) "[语音]" else "[图片]" } }.orEmpty(),
                            color = palette.content, maxLines = 3, overflow = TextOverflow.Ellipsis)
                        if (card.favorite.note.isNotBlank()) Text("备注：" + card.favorite.note, color = palette.accentContent, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}

/** One favorite: its messages (voice plays, images open), the note, and the way back to its chat. */
@Composable
fun FavoriteScreen(id: Long, onBack: () -> Unit, onOpenChat: () -> Unit, onOpenImage: (String) -> Unit) {
    val container = appContainer()
    val palette = LocalGlassPalette.current
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }
    val favorite by remember(id) { container.favorites.observe(id) }.collectAsStateWithLifecycle(null)
    val parts = remember(favorite?.parts) { favorite?.let { FavoriteContent.decode(it.parts) }.orEmpty() }
    val note = remember(favorite?.id) { mutableStateOf(favorite?.note.orEmpty()) }
    val players = remember { arrayOfNulls<MediaPlayer>(1) }
    val playing = remember { mutableStateOf<String?>(null) }
    LifecycleResumeEffect(Unit) { StopPlayerOnPauseOrDispose(this, players, playing) }
    val top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + topBarHeight
    val bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    GlassPage(
        topBar = { page ->
            GlassTopBar(
                title = "收藏", backdrop = page, subtitle = favorite?.let { Dates.chatStamp(it.createdAt) },
                leading = { GlassIconButton(Icons.AutoMirrored.Rounded.ArrowBack, "返回", onBack, page) },
                trailing = {
                    val row = favorite
                    if (row != null) GlassIconButton(Icons.AutoMirrored.Rounded.Send, "打开原对话",
                        { scope.launch { OpenFavoriteAction(container, row, parts, snack, onOpenChat).run() } }, page)
                },
            )
        },
    ) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(start = 14.dp, top = top + 12.dp, end = 14.dp, bottom = bottom + 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            parts.forEach { part ->
                if (part.gapBefore) Text("⋯", color = palette.contentSecondary, modifier = Modifier.align(Alignment.CenterHorizontally))
                Text(part.name + " · " + Dates.chatStamp(part.at), color = palette.contentSecondary, fontSize = 12.sp)
                // The user's parts sit on the user's bubble glass, which their ink (mineContent) is meant for.
                GlassSurface(Modifier.fillMaxWidth(), style = if (part.role == "user") palette.accentSurface else palette.card,
                    shape = GlassShape.Rounded(18.dp), contentPadding = PaddingValues(14.dp)) {
                    FavoritePartContent(part, part.role == "user", palette, players, container, scope, playing, snack, onOpenImage)
                }
            }
            if (favorite != null) {
                GlassTextField(note.value, { note.value = it }, Modifier.fillMaxWidth(), label = { Text("备注") },
                    trailingIcon = { GlassIconButton(Icons.Rounded.Check, "保存备注", { scope.launch { SaveFavoriteNote(container, id, note).run(); snack.showSnackbar("备注已保存") } }, null, size = 36.dp) })
            }
        }
        SnackbarHost(snack, Modifier.align(Alignment.BottomCenter).padding(bottom = bottom + 12.dp))
    }
}

/** Plays voice [file], stopping whatever played; tapping the clip that plays stops it. */
internal fun play(players: Array<MediaPlayer?>, container: AppContainer, scope: CoroutineScope, playing: MutableState<String?>,
                  snack: SnackbarHostState, file: String) {
    val same = playing.value == file
    stop(players, playing)
    if (same) return
    try {
        players[0] = MediaPlayer().apply {
            players[0] = this
            setDataSource(container.images.file(file).path)
            setOnCompletionListener { stop(players, playing) }
            prepare()
            start()
        }
        playing.value = file
    } catch (e: Exception) {
        stop(players, playing)
        scope.launch { snack.showSnackbar("这段语音放不了") }
    }
}

internal fun stop(players: Array<MediaPlayer?>, playing: MutableState<String?>) {
    players[0]?.let { runCatching { it.stop() }; it.release() }
    players[0] = null
    playing.value = null
}
