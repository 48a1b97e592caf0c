package com.ixlavio.cleos.ui.phone

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.data.PhoneBatteryState
import com.ixlavio.cleos.data.TaPhoneBattery
import com.ixlavio.cleos.data.TaPhoneProfile
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.DiaryEntryEntity
import com.ixlavio.cleos.data.db.TodoEntity
import com.ixlavio.cleos.glass.Backdrop
import com.ixlavio.cleos.glass.GlassIconButton
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.Avatar
import com.ixlavio.cleos.ui.common.GlassAlertDialog
import com.ixlavio.cleos.ui.common.GlassDialogPill
import com.ixlavio.cleos.ui.common.GlassPage
import com.ixlavio.cleos.ui.common.GlassTextField
import com.ixlavio.cleos.ui.common.appContainer
import com.ixlavio.cleos.ui.common.avatarLetter
import com.ixlavio.cleos.ui.common.topBarHeight
import java.time.ZonedDateTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A companion's phone when unlocked: the cards (hero, weather, counts) in the stored order, which a
 * long press lets the user drag into a new order, and the app grid with badges for what is new.
 */
@Composable
fun PhoneHomeScreen(
    ta: CompanionEntity?,
    companions: List<CompanionEntity>,
    userName: String,
    userAvatar: String?,
    profile: TaPhoneProfile,
    summary: PhoneSummary,
    bottomInset: Dp,
    onSelectTa: (Long) -> Unit,
    onOpenApp: (PhoneApp) -> Unit,
    onLock: () -> Unit,
    onCustomize: () -> Unit,
    onProfileChange: (TaPhoneProfile) -> Unit,
) {
    val c = appContainer()
    val palette = LocalGlassPalette.current
    val haptic = LocalHapticFeedback.current
    val taName = ta?.name?.trim()?.ifEmpty { "TA" } ?: "TA"
    var now by remember { mutableStateOf(ZonedDateTime.now()) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000L)
            now = ZonedDateTime.now()
        }
    }
    val battery = remember(profile.batteryAnchorLevel, profile.batteryAnchorAt, profile.batteryCharging, ta?.id, now) {
        TaPhoneBattery.evaluate(profile, now.toInstant().toEpochMilli(), now.zone, ta?.id ?: 0L)
    }
    var editing by remember { mutableStateOf(false) }
    var editingWeather by remember { mutableStateOf(false) }
    val cards = PhoneHomeLayoutOrder.resolveCards(profile.homeCardOrder)
    val apps = PhoneHomeLayoutOrder.resolveApps(profile.homeAppOrder, PhoneApp.entries.filter { it != PhoneApp.Permissions })
    val rawCounts = mapOf(
        PhoneApp.Diary to summary.diaryCount,
        PhoneApp.Todo to summary.pendingTodos,
        PhoneApp.Outside to summary.outsideCount,
        PhoneApp.Album to summary.albumCount,
        PhoneApp.Music to summary.likedSongsCount,
    )
    val thresholdPx = with(LocalDensity.current) { 56.dp.toPx() }

    PhoneHomeFrame(
        title = "$taName · 手机",
        battery = battery,
        companions = companions,
        currentId = ta?.id ?: 0L,
        userName = userName,
        userAvatar = userAvatar,
        editing = editing,
        onDoneEditing = { editing = false },
        onSelectTa = onSelectTa,
        onLock = onLock,
        onCustomize = onCustomize,
        bottomInset = bottomInset,
    ) {
        cards.forEachIndexed { index, card ->
            key(card) {
                val dragging = remember { mutableStateOf(false) }
                val dragY = remember { mutableFloatStateOf(0f) }
                val cardModifier = Modifier
                    .padding(horizontal = 20.dp)
                    .fillMaxWidth()
                    .cardDrag(editing, haptic, dragging, dragY, thresholdPx, index, cards, profile, onProfileChange)
                when (card) {
                    PhoneHomeLayoutOrder.CARD_WEATHER -> PhoneWeatherWidgetCard(
                        profile = profile,
                        now = now,
                        editingLayout = editing,
                        onEnterEditLayout = { editing = true },
                        onEditWeather = { editingWeather = true },
                        onAutoSynced = { w ->
                            onProfileChange(
                                profile.setWeather(
                                    city = w.city, condition = w.conditionKey, tempC = w.tempC, lowC = w.lowC, highC = w.highC,
                                    updatedAt = System.currentTimeMillis(), forecast = w.forecast,
                                ),
                            )
                        },
                        modifier = cardModifier,
                    )
                    PhoneHomeLayoutOrder.CARD_HERO -> HomeCard(cardModifier, onLongClick = { editing = true }) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            Avatar(ta?.avatar, ta?.avatarEmoji ?: avatarLetter(taName, "TA"), 48.dp)
                            Column(Modifier.weight(1f)) {
                                Text(taName, color = palette.content, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                                Text(summary.statusText, color = palette.contentSecondary, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                if (profile.signature.isNotBlank()) {
                                    Text(profile.signature, color = palette.contentSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                            }
                        }
                    }
                    else -> HomeCard(cardModifier, onLongClick = { editing = true }) {
                        CountRow(
                            listOf(
                                "待办" to summary.pendingTodos,
                                "日记" to summary.diaryCount,
                                "浏览" to summary.outsideCount,
                                "相册" to summary.albumCount,
                            ),
                        )
                    }
                }
            }
        }
        AppGrid(apps, badge = { app -> profile.effectiveBadge(app.name, rawCounts[app] ?: 0) }) { app ->
            if (!editing) {
                // Opening an app clears its badge.
                onProfileChange(profile.markAppBadgeViewed(app.name, rawCounts[app] ?: 0))
                onOpenApp(app)
            }
        }
    }

    if (editingWeather) {
        var city by remember { mutableStateOf(profile.weatherCity) }
        GlassAlertDialog(
            onDismissRequest = { editingWeather = false },
            title = { Text("天气卡片") },
            text = { GlassTextField(value = city, onValueChange = { city = it.take(24) }, singleLine = true, label = { Text("城市") }) },
            confirmButton = {
                GlassDialogPill("保存", primary = true, onClick = {
                    val clean = city.trim()
                    editingWeather = false
                    if (clean.isNotEmpty() && clean != profile.weatherCity) {
                        // A new city is fetched again at once by the card's sync.
                        onProfileChange(profile.setWeather(city = clean, updatedAt = 0L))
                        c.appScope.launch {
                            WeatherCardEditLog(c, clean, profile.weatherTempC, profile.weatherCondition, taName).run()
                        }
                    }
                })
            },
            dismissButton = { GlassDialogPill("取消", onClick = { editingWeather = false }) },
        )
    }
}

/** The user's own phone when unlocked: name, avatar, signature, what the phone holds, and its apps. */
@Composable
fun MyPhoneHomeScreen(
    userName: String,
    avatarUri: String?,
    signature: String,
    companions: List<CompanionEntity>,
    taPhones: Map<String, TaPhoneProfile>,
    diaries: List<DiaryEntryEntity>,
    todos: List<TodoEntity>,
    favoriteCount: Int,
    albumPhotoCount: Int,
    worldArticleCount: Int,
    bottomInset: Dp,
    onSelectTa: (Long) -> Unit,
    onOpenApp: (PhoneApp) -> Unit,
    onLock: () -> Unit,
    onCustomize: () -> Unit,
    onProfileChange: (TaPhoneProfile) -> Unit,
) {
    val palette = LocalGlassPalette.current
    val battery = rememberDeviceBatteryState()
    val myName = userName.trim().ifEmpty { "我" }
    // My diary holds the entries the user can read; my todos are those no TA phone owns.
    val myDiaries = diaries.count { !it.lockedForUser }
    val ownedByTa = taPhones.filterKeys { it != "-1" }.values.flatMap { it.ownedTodoIds }.toSet()
    val myTodos = todos.count { !it.done && it.id !in ownedByTa }
    val profile = taPhones["-1"] ?: TaPhoneProfile()
    val apps = PhoneHomeLayoutOrder.resolveApps(profile.homeAppOrder, PhoneApp.entries.toList())
    PhoneHomeFrame(
        title = "我的手机",
        battery = battery,
        companions = companions,
        currentId = -1L,
        userName = userName,
        userAvatar = avatarUri,
        editing = false,
        onDoneEditing = {},
        onSelectTa = onSelectTa,
        onLock = onLock,
        onCustomize = onCustomize,
        bottomInset = bottomInset,
    ) {
        HomeCard(Modifier.padding(horizontal = 20.dp).fillMaxWidth(), onLongClick = null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Avatar(avatarUri, avatarLetter(myName, "我"), 48.dp)
                Column(Modifier.weight(1f)) {
                    Text(myName, color = palette.content, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    Text(signature.ifBlank { "还没有写签名" }, color = palette.contentSecondary, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        HomeCard(Modifier.padding(horizontal = 20.dp).fillMaxWidth(), onLongClick = null) {
            CountRow(
                listOf(
                    "日记" to myDiaries,
                    "待办" to myTodos,
                    "喜欢" to favoriteCount,
                    "相册" to albumPhotoCount,
                    "文章" to worldArticleCount,
                ),
            )
        }
        AppGrid(apps, badge = { 0 }, onOpen = onOpenApp)
    }
}

/** Status pill with the phone switcher, lock and customize buttons over a scrolling column. */
@Composable
private fun PhoneHomeFrame(
    title: String,
    battery: PhoneBatteryState,
    companions: List<CompanionEntity>,
    currentId: Long,
    userName: String,
    userAvatar: String?,
    editing: Boolean,
    onDoneEditing: () -> Unit,
    onSelectTa: (Long) -> Unit,
    onLock: () -> Unit,
    onCustomize: () -> Unit,
    bottomInset: Dp,
    content: @Composable () -> Unit,
) {
    var switching by remember { mutableStateOf(false) }
    var anchor by remember { mutableStateOf<Rect?>(null) }
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    GlassPage(
        topBar = { page ->
            PhoneHomeTopBar(title, page, battery, editing, onDoneEditing, { anchor = it }, { switching = true }, onLock, onCustomize)
            anchor?.let { rect ->
                PhoneTaSwitcherPanel(
                    visible = switching, anchor = rect, backdrop = page, companions = companions, currentId = currentId,
                    userName = userName, userAvatar = userAvatar, modifier = Modifier.matchParentSize(),
                    onDismiss = { switching = false },
                    onSelect = { id -> switching = false; onSelectTa(id) },
                )
            }
        },
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(top = statusTop + topBarHeight + 8.dp, bottom = bottomInset + 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) { content() }
    }
}

@Composable
private fun BoxScope.PhoneHomeTopBar(
    title: String,
    page: Backdrop,
    battery: PhoneBatteryState,
    editing: Boolean,
    onDoneEditing: () -> Unit,
    onAnchor: (Rect) -> Unit,
    onSwitch: () -> Unit,
    onLock: () -> Unit,
    onCustomize: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PhoneStatusPill(title, backdrop = page, canSwitch = true, battery = battery, modifier = Modifier.weight(1f), onAnchor = onAnchor, onClick = onSwitch)
        if (editing) {
            GlassIconButton(icon = Icons.Rounded.Check, contentDescription = "完成排列", onClick = onDoneEditing, backdrop = page)
        } else {
            GlassIconButton(icon = Icons.Rounded.Lock, contentDescription = "锁屏", onClick = onLock, backdrop = page)
            GlassIconButton(icon = Icons.Rounded.Tune, contentDescription = "手机外观与设置", onClick = onCustomize, backdrop = page)
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun HomeCard(modifier: Modifier, onLongClick: (() -> Unit)?, content: @Composable () -> Unit) {
    GlassSurface(
        modifier = if (onLongClick != null) modifier.combinedClickable(onLongClick = onLongClick, onClick = {}) else modifier,
        shape = GlassShape.Rounded(22.dp),
        contentPadding = PaddingValues(16.dp),
    ) { content() }
}

@Composable
private fun CountRow(counts: List<Pair<String, Int>>) {
    val palette = LocalGlassPalette.current
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround) {
        counts.forEach { (label, count) ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("$count", color = palette.content, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                Text(label, color = palette.contentSecondary, fontSize = 12.sp)
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AppGrid(apps: List<PhoneApp>, badge: (PhoneApp) -> Int, onOpen: (PhoneApp) -> Unit) {
    val palette = LocalGlassPalette.current
    FlowRow(
        Modifier.padding(horizontal = 20.dp).fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalArrangement = Arrangement.spacedBy(14.dp),
        maxItemsInEachRow = 4,
    ) {
        apps.forEach { app ->
            Column(
                Modifier.width(76.dp).clip(RoundedCornerShape(16.dp)).clickable { onOpen(app) },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box {
                    ApplePhoneAppIcon(app, palette.dark, 58.dp)
                    val count = badge(app)
                    if (count > 0) {
                        Text(
                            if (count > 99) "99+" else "$count",
                            color = Color.White,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .offset(x = 6.dp, y = (-6).dp)
                                .widthIn(min = 20.dp)
                                .clip(CircleShape)
                                .background(Color(0xFFFF3B30))
                                .padding(horizontal = 5.dp, vertical = 1.dp),
                        )
                    }
                }
                Spacer(Modifier.size(6.dp))
                Text(app.title, color = palette.content, fontSize = 12.sp, maxLines = 1)
            }
        }
    }
}

/** While [editing], dragging the card past [thresholdPx] moves it one place up or down in the stored order. */
private fun Modifier.cardDrag(
    editing: Boolean,
    haptic: HapticFeedback,
    dragging: MutableState<Boolean>,
    dragY: MutableFloatState,
    thresholdPx: Float,
    index: Int,
    cards: List<String>,
    profile: TaPhoneProfile,
    onProfileChange: (TaPhoneProfile) -> Unit,
): Modifier {
    if (!editing) return this
    fun move(to: Int) = onProfileChange(profile.setHomeLayoutOrder(cards = PhoneHomeLayoutOrder.moveItem(cards, index, to)))
    return this
        .graphicsLayer { translationY = dragY.floatValue }
        .pointerInput(
            index, cards, profile,
            block = PhoneCardDragHandler(
                haptic, dragging, dragY, thresholdPx,
                canMoveUp = index > 0, onMoveUp = { move(index - 1) },
                canMoveDown = index < cards.lastIndex, onMoveDown = { move(index + 1) },
            ),
        )
}
