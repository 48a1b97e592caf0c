package com.ixlavio.cleos.ui.chat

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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixlavio.cleos.data.ChatSearch
import com.ixlavio.cleos.data.db.MessageEntity
import com.ixlavio.cleos.glass.GlassIconButton
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.GlassPage
import com.ixlavio.cleos.ui.common.GlassTextField
import com.ixlavio.cleos.ui.common.GlassTopBar
import com.ixlavio.cleos.ui.common.appContainer
import com.ixlavio.cleos.ui.common.fadeUnderTopBar
import com.ixlavio.cleos.ui.common.topBarHeight
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/** Finds the current companion's chat lines by a word; a tap opens the chat at that conversation. */
@Composable
fun SearchScreen(onBack: () -> Unit, onOpenChat: () -> Unit) {
    val c = appContainer()
    val palette = LocalGlassPalette.current
    val ta by remember { c.companions.current }.collectAsStateWithLifecycle(initialValue = null)
    var query by rememberSaveable { mutableStateOf("") }
    var found by remember { mutableStateOf<List<MessageEntity>>(emptyList()) }
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val navBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // Searches a moment after the typing stops.
    LaunchedEffect(query, ta?.id) {
        val owner = ta?.id ?: return@LaunchedEffect
        if (query.isBlank()) { found = emptyList(); return@LaunchedEffect }
        delay(300)
        found = c.db.messages().recall(owner, ChatSearch.pattern(query), 0L, Long.MAX_VALUE, null, ChatSearch.LIMIT)
    }
    GlassPage(topBar = { backdrop ->
        GlassTopBar(
            title = "查找聊天记录",
            backdrop = backdrop,
            leading = { GlassIconButton(Icons.AutoMirrored.Rounded.ArrowBack, "返回", onBack, backdrop) },
        )
    }) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().fadeUnderTopBar(statusTop + topBarHeight),
            contentPadding = PaddingValues(start = 14.dp, top = statusTop + topBarHeight + 10.dp, end = 14.dp, bottom = navBottom + 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item(key = "query") {
                GlassTextField(query, { query = it }, Modifier.fillMaxWidth(), placeholder = { Text("搜索和 ${ta?.name.orEmpty()} 的聊天") })
            }
            if (query.isNotBlank() && found.isEmpty()) item(key = "none") {
                Text("没有找到。", color = palette.contentSecondary, modifier = Modifier.padding(16.dp))
            }
            items(found, key = { it.id }) { m ->
                val snippet = remember(m.id, query) { ChatSearch.snippet(m.content, query) }
                Column(
                    Modifier.fillMaxWidth().clickable { c.chat.show(m); onOpenChat() }.padding(16.dp),
                ) {
                    Text(
                        (if (m.role == "user") "我" else ta?.name.orEmpty()) + " · " + STAMP.format(Date(m.createdAt)),
                        color = palette.contentSecondary, fontSize = 12.sp,
                    )
                    Text(
                        buildAnnotatedString {
                            var at = 0
                            snippet.hits.forEach { hit ->
                                append(snippet.text.substring(at, hit.first))
                                withStyle(SpanStyle(color = palette.accent, fontWeight = FontWeight.SemiBold)) {
                                    append(snippet.text.substring(hit.first, hit.last + 1))
                                }
                                at = hit.last + 1
                            }
                            append(snippet.text.substring(at))
                        },
                        color = palette.content, fontSize = 15.sp, modifier = Modifier.padding(top = 6.dp),
                    )
                }
            }
        }
    }
}

private val STAMP = SimpleDateFormat("yyyy年M月d日 HH:mm", Locale.CHINA)
