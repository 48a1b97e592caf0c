package com.ixlavio.cleos.ui.letters

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixlavio.cleos.data.db.LetterEntity
import com.ixlavio.cleos.glass.GlassIconButton
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.GlassAlertDialog
import com.ixlavio.cleos.ui.common.GlassPage
import com.ixlavio.cleos.ui.common.GlassTopBar
import com.ixlavio.cleos.ui.common.appContainer
import com.ixlavio.cleos.ui.common.topBarHeight
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** The mailbox of the current companion: letters as they arrive, unread ones dotted; a long press deletes. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LettersScreen(onBack: () -> Unit, onOpenLetter: (Long) -> Unit) {
    val container = appContainer()
    val palette = LocalGlassPalette.current
    val scope = rememberCoroutineScope()
    val owner by remember { container.companions.current.map { it.id } }.collectAsStateWithLifecycle(null)
    val letters by remember(owner) { owner?.let { container.db.letters().observeFor(it) } ?: flowOf(emptyList()) }
        .collectAsStateWithLifecycle(emptyList())
    val companion by remember(owner) { owner?.let { container.db.companions().observeAll() } ?: flowOf(emptyList()) }
        .collectAsStateWithLifecycle(emptyList())
    val name = companion.firstOrNull { it.id == owner }?.name?.trim()?.takeIf { it.isNotEmpty() } ?: "TA"
    val now by rememberNow()
    val shown = Mailbox.shown(letters, now)
    val confirm = remember { mutableStateOf<LetterEntity?>(null) }
    val top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + topBarHeight
    val bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    GlassPage(
        topBar = { page ->
            GlassTopBar(
                title = "信",
                backdrop = page,
                subtitle = Mailbox.unread(letters, now).let { if (it > 0) "$it 封未读" else if (Mailbox.replyOnTheWay(letters, now)) "回信在路上" else null },
                leading = { GlassIconButton(Icons.AutoMirrored.Rounded.ArrowBack, "返回", onBack, page) },
                // Id 0 opens a new letter to write.
                trailing = { GlassIconButton(Icons.Rounded.Edit, "写信", { onOpenLetter(0L) }, page) },
            )
        },
    ) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(14.dp, top + 12.dp, 14.dp, bottom + 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (shown.isEmpty()) item { Text("信箱还是空的", Modifier.padding(12.dp), color = palette.contentSecondary) }
            items(shown, key = { it.id }, contentType = NullItemKey) { letter ->
                GlassSurface(
                    Modifier.fillMaxWidth().combinedClickable(onClick = OpenLetterAction(onOpenLetter, letter), onLongClick = SetConfirmAction(letter, confirm)),
                    shape = GlassShape.Rounded(20.dp),
                ) {
                    with(LetterRowContent(letter, palette, name)) { Content() }
                }
            }
        }
    }
    confirm.value?.let { letter ->
        GlassAlertDialog(
            onDismissRequest = { confirm.value = null },
            title = { Text("删除这封信？") },
            text = { Text("这封信会整封没掉。") },
            confirmButton = { TextButton(onClick = { confirm.value = null; scope.launch { deleteLetter(container, letter) } }) { Text("删除", color = palette.error) } },
            dismissButton = { TextButton(onClick = { confirm.value = null }) { Text("留着") } },
        )
    }
}
