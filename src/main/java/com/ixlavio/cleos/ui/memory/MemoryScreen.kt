package com.ixlavio.cleos.ui.memory

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.AutoFixHigh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixlavio.cleos.ai.MemoryKinds
import com.ixlavio.cleos.glass.GlassIconButton
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.GlassPage
import com.ixlavio.cleos.ui.common.GlassTopBar
import com.ixlavio.cleos.ui.common.appContainer
import com.ixlavio.cleos.ui.common.topBarHeight
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/** The current companion's memories by kind; a tap opens one, the bar opens search and the changes. */
@Composable
fun MemoryScreen(onBack: () -> Unit, onOpenFact: (Long) -> Unit, onOpenSearch: () -> Unit, onOpenChanges: () -> Unit) {
    val container = appContainer()
    val palette = LocalGlassPalette.current
    val owner by remember { container.companions.current.map { it.id } }.collectAsStateWithLifecycle(null)
    val memories by remember(owner) { owner?.let { container.db.memories().observeFor(it) } ?: flowOf(emptyList()) }
        .collectAsStateWithLifecycle(emptyList())
    val top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + topBarHeight
    val bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    GlassPage(
        topBar = { page ->
            GlassTopBar(
                title = "记忆",
                backdrop = page,
                subtitle = "${memories.size} 条",
                leading = { GlassIconButton(Icons.AutoMirrored.Rounded.ArrowBack, "返回", onBack, page) },
                trailing = {
                    GlassIconButton(Icons.Rounded.Search, "搜索", onOpenSearch, page)
                    GlassIconButton(Icons.Rounded.AutoFixHigh, "整理与改动", onOpenChanges, page)
                },
            )
        },
    ) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(14.dp, top + 12.dp, 14.dp, bottom + 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (memories.isEmpty()) item { Text("还没有记忆", Modifier.padding(12.dp), color = palette.contentSecondary) }
            items(memories.sortedWith(compareBy({ MemoryKinds.order(it.kind) }, { it.createdAt })), key = { it.id }) { memory ->
                GlassSurface(Modifier.fillMaxWidth().clickable { onOpenFact(memory.id) }, shape = GlassShape.Rounded(18.dp), contentPadding = PaddingValues(14.dp)) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text((MemoryKinds.of(memory.kind)?.label ?: memory.kind) + (if (memory.pinned) " · 钉住" else ""),
                            color = palette.accentContent, fontSize = 12.sp)
                        Text(memory.name, color = palette.content, fontWeight = FontWeight.Medium)
                        Text(memory.summary, color = palette.contentSecondary, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}
