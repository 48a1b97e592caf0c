/*
 * Shows the diary tab as a month-grouped card timeline, with a calendar view as an alternative.
 * Entries from the diary DAO flow are filtered by the selected chip, the companion scope and the
 * picked day on a background dispatcher. The result is turned into month and entry rows by toRows,
 * and each result is tagged with the inputs it was built from. The filter choices are saved across
 * recreation, and effects reset choices that no longer match the known companions or the scope.
 * Tapping a card or the write button hands an id, a secret flag and an optional day to the caller.
 */
package com.ixlavio.cleos.ui.diary

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.ixlavio.cleos.ui.common.appContainer
import com.ixlavio.cleos.data.DiaryBlocks
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.DiaryEntryEntity
import com.ixlavio.cleos.glass.GlassIconButton
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.Dates
import com.ixlavio.cleos.ui.common.fadeUnderTopBar
import com.ixlavio.cleos.ui.common.GlassPage
import com.ixlavio.cleos.ui.common.GlassTopBar
import com.ixlavio.cleos.ui.common.TabScrollColumn
import com.ixlavio.cleos.ui.records.LocalRecordCalendar
import com.ixlavio.cleos.ui.records.RecordDateScope
import com.ixlavio.cleos.ui.records.RecordViewButton
import com.ixlavio.cleos.ui.records.RecordViewContent
import com.ixlavio.cleos.ui.records.RecordsCalendar
import com.ixlavio.cleos.ui.records.recordTopBarHeight
import com.ixlavio.cleos.ui.todo.TodoCalendarModel
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

/** 日记 Tab：按月分组的卡片时间线，可按写者 / 小秘密筛选，也可切到日历视图。
 *  点卡片或右下角写日记按钮进 [onOpenEntry]。 */
@Composable
fun DiaryTab(
    bottomInset: Dp,
    onOpenEntry: (entryId: Long?, startSecret: Boolean, day: Long?) -> Unit,
    /** 显示在筛选条上方的区块标题。 */
    sectionHeader: @Composable () -> Unit = {
        DiaryFolderButton.Pill(
            label = "日记总",
            icon = Icons.AutoMirrored.Rounded.MenuBook,
            selected = true,
            newEntry = true,
        )
    },
    /** 手机内进来:有返回回调则顶栏加返回键;传 -1 走「我的日记」,传 TA id 走「TA的日记」单 TA 视角。 */
    onBack: (() -> Unit)? = null,
    scopeCompanionId: Long? = null,
) {
    val record = LocalRecordCalendar.current
    val day = record.dates.dayEpoch
    val c = appContainer()
    val glass = LocalGlassPalette.current
    var filter by rememberSaveable { mutableStateOf(DiaryFilter.All) }
    var writerFilter by rememberSaveable { mutableStateOf(0L) } // 0=不筛具体 TA
    // The scope encodes two views: -1 gives the owner's own view, and a positive id gives a
    // single-companion view; null means neither applies.
    val onlyMe = scopeCompanionId == -1L
    val focusTa = scopeCompanionId != null && scopeCompanionId > 0L
    // The key holds every input the query depends on, so a result can be matched to the inputs it
    // was built from.
    val snapshotKey = listOf(filter.name, writerFilter.toString(), day.toString(), scopeCompanionId?.toString() ?: "")
    // 过滤 + 转 row 整套放到后台线程
    val rowsState by remember(filter, writerFilter, day, scopeCompanionId) {
        // Each emission of observeAll refilters the whole list; a new flow is created whenever any
        // of the four remember keys changes.
        c.db.diary().observeAll().map { all ->
            val scoped = all.filter {
                // Branch order matters: the scope checks run before the chip filter. For example,
                // with filter Theirs and writerFilter 5, All is skipped, a user entry passes at
                // the non-ai branch, an ai entry from companion 5 passes, and one from companion 7
                // falls to false.
                when {
                    focusTa -> it.author == "ai" && it.companionId == scopeCompanionId
                    onlyMe -> !it.lockedForUser
                    filter == DiaryFilter.Secrets -> it.lockedForUser
                    filter == DiaryFilter.Theirs && writerFilter == 0L -> it.author == "ai"
                    filter == DiaryFilter.All -> true
                    it.author != "ai" -> true                   // user/sys 永远算"我"
                    writerFilter != 0L -> it.companionId == writerFilter
                    else -> false
                }
            }
            // Per-day counts come from the filtered list, so the calendar marks only days that
            // have entries in the current view; a picked day narrows the rows only.
            val list = if (day == TodoCalendarModel.ALL) scoped else scoped.filter { it.day == day }
            // The per-day counts come from the scoped list, and the rows come from the
            // day-narrowed list; the whole map, including block decoding in toRows, runs on
            // Dispatchers.Default.
            Triple(snapshotKey, scoped.groupingBy { it.day }.eachCount(), toRows(list, c::attachmentFile))
        }.flowOn(Dispatchers.Default)
    }.collectAsStateWithLifecycle(initialValue = null)
    // 只显示与当前筛选条件对应的结果
    val rowsSnapshot = rowsState?.takeIf { it.first == snapshotKey }
    val rows = rowsSnapshot?.third
    // Falls back to an empty map while loading, so the calendar shows no marks rather than old
    // ones.
    val entryCountByDay = rowsSnapshot?.second ?: emptyMap()

    // The list and calendar modes keep separate scroll states, so switching modes keeps each one's
    // position.
    val listState = rememberLazyListState()
    val calendarListState = rememberLazyListState()
    val scopeKey = "$day:$filter:$writerFilter:$scopeCompanionId"
    // The last key is saved, so a restored screen with the same scope is not scrolled back to the
    // top when the effect first runs.
    var lastScopeKey by rememberSaveable { mutableStateOf(scopeKey) }
    // Scroll both lists back to the top after switching to a different diary scope/page.
    LaunchedEffect(scopeKey) {
        if (lastScopeKey != scopeKey) {
            listState.scrollToItem(0)
            calendarListState.scrollToItem(0)
            lastScopeKey = scopeKey
        }
    }
    // 具体 TA 名(筛选条/空态要显示)
    val writers by remember { c.companions.all }
        .collectAsStateWithLifecycle(initialValue = null)
    // Until the companions flow emits, there are no companion chips and names fall back to "TA".
    val taWriters = writers.orEmpty()
    // Blank or whitespace-only names become "TA"; the keys of this map also serve as the set of
    // known companion ids below.
    val taNames = taWriters.associate { comp -> comp.id to comp.name.trim().ifEmpty { "TA" } }

    // 「TA 写的」没选具体 TA、选中的 TA 被删了、或选中的 TA 不在当前视角里 → 兜底回「全部」
    LaunchedEffect(writers, writerFilter, filter, scopeCompanionId) {
        // The writers != null guard stops a saved companion choice from being reset before the
        // companion list first arrives.
        if ((filter == DiaryFilter.Theirs && writerFilter == 0L) ||
            (writers != null && writerFilter != 0L && writerFilter !in taNames)
        ) {
            writerFilter = 0L
            filter = DiaryFilter.All
        } else if (scopeCompanionId != null && writerFilter != 0L && writerFilter != scopeCompanionId) {
            writerFilter = 0L
            filter = DiaryFilter.All
        }
    }

    val topBarInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val barHeight = recordTopBarHeight()
    // Counts only entry rows, so month headers don't inflate the "N 篇" subtitle; it stays 0, and
    // the subtitle stays hidden, while rows are null.
    val entryCount = rows?.count { it is DiaryRow.Entry } ?: 0

    GlassPage(
        topBar = { page ->
            GlassTopBar(
                title = when {
                    onlyMe -> "我的日记"
                    focusTa -> "${taNames[scopeCompanionId] ?: "TA"}的日记"
                    else -> "日记"
                },
                backdrop = page,
                subtitle = if (entryCount > 0) "$entryCount 篇" else null,
                leading = {
                    if (onBack != null) {
                        GlassIconButton(Icons.AutoMirrored.Rounded.ArrowBack, "返回手机", onBack, page)
                    }
                },
                trailing = { RecordViewButton(page) },
                height = barHeight,
            )
            if (!focusTa) {
                // 右下角写日记按钮；单 TA 视角下不显示
                val isSecretMode = filter == DiaryFilter.Secrets
                // Passes 0L as the entry id for a new entry, while cards pass their real id. The
                // secret flag follows the Secrets chip, and the day is the picked day's epoch day,
                // or null when no day is picked.
                GlassIconButton(
                    icon = if (isSecretMode) Icons.Rounded.Lock else Icons.Rounded.EditNote,
                    contentDescription = if (isSecretMode) "写小秘密" else "写日记",
                    onClick = { onOpenEntry(0L, isSecretMode, record.dates.day?.toEpochDay()) },
                    backdrop = page,
                    modifier = Modifier.align(Alignment.BottomEnd).padding(end = 20.dp, bottom = bottomInset + 4.dp),
                    style = glass.accentSurface,
                    contentColor = Color.White,
                    size = 58.dp,
                )
            }
        },
    ) {
        // The content starts below the status bar plus the top bar height, because the top bar is
        // drawn over the page.
        Column(
            Modifier.fillMaxSize().padding(top = topBarInset + barHeight + 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (!focusTa) {
                Column(
                    modifier = Modifier.padding(horizontal = 14.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    sectionHeader()
                    if (onBack == null) Spacer(Modifier.height(10.dp))
                    // 限定了手机视角时不列出 TA 写者
                    FilterBar(filter, writerFilter, if (scopeCompanionId != null) emptyList() else taWriters) { f, tid ->
                        filter = f; writerFilter = tid
                    }
                    Spacer(Modifier.height(6.dp))
                }
            }
            RecordViewContent(record.calendar == true, Modifier.weight(1f)) { calendar ->
            if (rows != null && rows.isEmpty() && !calendar && record.dates.day == null) {
                GlassSurface(
                    modifier = Modifier.align(Alignment.Center),
                    style = glass.notice,
                    shape = GlassShape.Rounded(22.dp),
                    contentPadding = PaddingValues(horizontal = 24.dp, vertical = 16.dp),
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = when {
                                // Priority: the scoped companion, then the chosen companion, then
                                // the filter's own empty text.
                                focusTa -> "${taNames[scopeCompanionId] ?: "TA"}还没写过日记"
                                writerFilter != 0L -> "${taNames[writerFilter] ?: "TA"}还没写过日记"
                                else -> filter.empty
                            },
                            color = glass.content, fontSize = 17.sp, fontWeight = FontWeight.Medium,
                        )
                        Spacer(Modifier.size(6.dp))
                        Text(
                            text = if (focusTa) "TA 在自己手机里写下的日记会留在这里" else filter.hint,
                            color = glass.contentSecondary, fontSize = 14.sp,
                        )
                    }
                }
            }
            // Picks the state for the current mode, so each mode scrolls independently.
            val activeListState = if (calendar) calendarListState else listState
            val topFade = 0.dp
            val bottomFade = bottomInset - 10.dp
            TabScrollColumn(
                modifier = Modifier.fillMaxSize().fadeUnderTopBar(topFade, bottomFade),
                state = activeListState,
                contentPadding = PaddingValues(start = 14.dp, top = 6.dp, end = 14.dp, bottom = bottomInset + 80.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (calendar) {
                    // The calendar is a list item, so it scrolls with the cards; its marks use the
                    // counts from the scoped, not day-narrowed, list.
                    item(key = "calendar") { RecordsCalendar(entryCountByDay) }
                }
                item(key = "dateScope") { RecordDateScope() }
                // Shown inside the list when the calendar or a picked day is visible, so the empty
                // text sits under the calendar instead of over it.
                if (rows != null && rows.isEmpty() && (calendar || record.dates.day != null)) {
                    item(key = "dateEmpty") {
                        Text(
                            text = if (record.dates.day != null) "这天没有日记" else filter.empty,
                            color = glass.contentSecondary,
                            modifier = Modifier.padding(16.dp),
                        )
                    }
                }
                // Keys must be unique, so each month may produce only one header row. toRows adds
                // a header on every month change, which requires observeAll to keep entries of the
                // same month next to each other.
                items(
                    items = rows.orEmpty(),
                    key = { row ->
                        when (row) {
                            is DiaryRow.Month -> "m${row.month}"
                            is DiaryRow.Entry -> row.card.id
                        }
                    },
                ) { row ->
                    when (row) {
                        is DiaryRow.Month -> MonthHeader(row.month)
                        is DiaryRow.Entry -> DiaryCardView(row.card, row.card.writer?.let { taNames[it] ?: "TA" }) {
                            // Passes null as the day because an existing entry already has its own
                            // day.
                            onOpenEntry(row.card.id, row.card.secret, null)
                        }
                    }
                }
            }
            }
        }
    }
}

/**
 * Shows one card: date badge on the left, tag, title and excerpt in the middle, and an optional
 * cover on the right; the whole surface is the click target.
 */
@Composable
private fun DiaryCardView(card: DiaryCard, scopedTa: String?, onClick: () -> Unit) {
    val glass = LocalGlassPalette.current
    GlassSurface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = GlassShape.Rounded(24.dp),
        contentPadding = PaddingValues(16.dp),
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // 左：日期徽章感
            Column(modifier = Modifier.width(46.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = "${card.date.dayOfMonth}",
                    color = glass.accentContent, fontSize = 28.sp, fontWeight = FontWeight.Bold,
                    lineHeight = 30.sp,
                )
                // Shortens the weekday label by replacing the "星期" prefix with "周".
                Text(Dates.weekday(card.date).replace("星期", "周"), color = glass.contentSecondary, fontSize = 12.sp)
            }
            Spacer(Modifier.width(12.dp))
            // 中间：身份标签 + 标题 + 摘要
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                // The secret tag wins over the author tag; a secret card with no companion name is
                // labelled as the user's own.
                if (card.secret) {
                    CardTag(Icons.Rounded.Lock, if (scopedTa != null) "${scopedTa}的小秘密" else "我的小秘密")
                } else {
                    scopedTa?.let { CardTag(Icons.Rounded.AutoAwesome, "${it}写的") }
                }
                if (card.title.isNotBlank()) {
                    Text(
                        text = card.title, color = glass.content,
                        fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.size(3.dp))
                }
                if (card.excerpt.isNotBlank()) {
                    Text(
                        text = card.excerpt, color = glass.content.copy(alpha = 0.78f),
                        fontSize = 14.sp, lineHeight = 21.sp,
                        maxLines = if (card.title.isBlank()) 3 else 2, overflow = TextOverflow.Ellipsis,
                    )
                } else if (card.title.isBlank()) {
                    // 完全没字(纯图 entry):不让卡片空着,给个计数兜底
                    Text(
                        text = "${card.imageCount} 张图片", color = glass.contentSecondary, fontSize = 14.sp,
                    )
                }
            }
            // 右：封面缩略图
            card.cover?.let { file ->
                Spacer(Modifier.width(12.dp))
                AsyncImage(
                    model = file, contentDescription = null, contentScale = ContentScale.Crop,
                    modifier = Modifier.size(64.dp).clip(RoundedCornerShape(14.dp)),
                )
            }
        }
    }
}

/**
 * Draws a small icon-and-label row in the accent color above the card title.
 */
@Composable
private fun CardTag(icon: ImageVector, text: String) {
    val glass = LocalGlassPalette.current
    Row(
        modifier = Modifier.padding(bottom = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(13.dp), tint = glass.accentContent)
        Spacer(Modifier.width(4.dp))
        Text(text, color = glass.accentContent, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Draws a capsule month label; the month is formatted through its first day because
 * Dates.yearMonth takes a date.
 */
@Composable
private fun MonthHeader(month: YearMonth) {
    val glass = LocalGlassPalette.current
    Box(modifier = Modifier.padding(start = 6.dp, top = 8.dp, bottom = 2.dp)) {
        GlassSurface(
            shape = GlassShape.Capsule,
            style = glass.notice,
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 5.dp),
        ) {
            Text(
                text = Dates.yearMonth(month.atDay(1)),
                color = glass.content, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Draws the horizontally scrolling chip row. The first two filters come first, then one chip per
 * companion, with Secrets last; each pick reports a filter and a companion id together.
 */
@Composable
private fun FilterBar(
    selected: DiaryFilter,
    writerTaId: Long,
    taWriters: List<CompanionEntity>,
    onPick: (DiaryFilter, Long) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // 前两个筛选项在前，「小秘密」放在各 TA 之后
        DiaryFilter.entries.take(2).forEach { f ->
            WriterChip(f.label, writerTaId == 0L && selected == f) { onPick(f, 0L) }
        }
        // 每个 TA 一个 chip
        taWriters.forEach { comp ->
            val n = comp.name.trim().ifEmpty { "TA" }
            // A companion chip's selection depends only on the id; picking one also switches the
            // filter to Theirs.
            WriterChip(n, writerTaId == comp.id) { onPick(DiaryFilter.Theirs, comp.id) }
        }
        WriterChip(DiaryFilter.Secrets.label, writerTaId == 0L && selected == DiaryFilter.Secrets) {
            onPick(DiaryFilter.Secrets, 0L)
        }
    }
}

/**
 * Draws one radio-style chip: the background alpha and font weight show selection, and it is at
 * least 44dp tall.
 */
@Composable
private fun WriterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val glass = LocalGlassPalette.current
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .background(glass.content.copy(alpha = if (selected) 0.14f else 0.06f))
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .heightIn(min = 44.dp)
            .widthIn(max = 170.dp)
            .padding(horizontal = 16.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) glass.content else glass.contentSecondary,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Entity → 列表行：每月开头插一个月份行；每条解码一遍 blocks，取摘要文字（plainText）+ 封面图片。 */
private fun toRows(entries: List<DiaryEntryEntity>, attachmentFile: (String) -> File): List<DiaryRow> =
    buildList(entries.size + 12) {
        // Tracks the previous entry's month, so a header is added only when the month changes;
        // unsorted input would repeat headers.
        var currentMonth: YearMonth? = null
        for (e in entries) {
            val d = LocalDate.ofEpochDay(e.day)
            val month = YearMonth.from(d)
            if (month != currentMonth) {
                currentMonth = month
                add(DiaryRow.Month(month))
            }
            // Each entry's blocks are decoded once and shared by the excerpt, the cover and the
            // image count.
            val blocks = DiaryBlocks.decode(e.blocks)
            val images = DiaryBlocks.images(blocks)
            // Entries locked for the user get a fixed title, their public hint (or a default line)
            // as the excerpt, and no cover; their image count is still the real one.
            val card = DiaryCard(
                id = e.id,
                date = d,
                title = if (e.lockedForUser) "TA 的小秘密" else e.title,
                excerpt = if (e.lockedForUser) e.publicHint.ifBlank { "有些话，暂时想留给自己" }
                          else DiaryBlocks.plainText(blocks).replace(Regex("\\s+"), " ").take(160),
                cover = if (e.lockedForUser) null else images.firstOrNull()?.file?.let(attachmentFile),
                imageCount = images.size,
                writer = if (e.author == "ai") e.companionId ?: 0L else null,  // ai 带 companionId；user/sys 是 null
                secret = e.secret,
            )
            add(DiaryRow.Entry(card))
        }
    }
