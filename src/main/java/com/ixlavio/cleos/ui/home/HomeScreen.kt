/*
 * Renders the home tab: a top bar whose title toggles a companion switcher row, and a scrolling
 * page showing the two avatars, the day count since the pair met, entry tiles for letters,
 * memories and favorites, token usage and pinned interactive cards. HomeTab creates all screen
 * state and collects the database flows, then hands the State holders down to HomeTabPage, which
 * reads them and opens a dialog by setting one of the shared MutableStates. An avatar change runs
 * in a fixed order: the action dialog stores a pending AvatarRequest, the system picker returns a
 * Uri, the crop dialog produces a square bitmap, and saveAvatar writes it and routes it through
 * setAvatar. Name, date, avatar and deletion writes are launched in the container's app scope, and
 * a failed avatar save is posted as a message in a shared state that the page shows as an alert.
 */
package com.ixlavio.cleos.ui.home

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Matrix
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import com.ixlavio.cleos.ui.common.appContainer
import com.ixlavio.cleos.ui.common.GlassPage
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.statusBars
import android.graphics.BlurMaskFilter
import android.graphics.SweepGradient
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.BookmarkBorder
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.MailOutline
import androidx.compose.material.icons.rounded.MarkEmailUnread
import androidx.compose.material.icons.rounded.Psychology
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.InteractiveCard
import com.ixlavio.cleos.data.PinnedCard
import com.ixlavio.cleos.data.TaPhoneProfiles
import com.ixlavio.cleos.data.UserAvatars
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.FavoriteEntity
import com.ixlavio.cleos.data.db.LetterEntity
import com.ixlavio.cleos.data.db.MemoryEntity
import com.ixlavio.cleos.data.db.MessageUsageRow
import com.ixlavio.cleos.glass.Backdrop
import com.ixlavio.cleos.glass.GlassIconButton
import com.ixlavio.cleos.glass.GlassPalette
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.chat.InteractiveCardBubble
import com.ixlavio.cleos.ui.common.Avatar
import com.ixlavio.cleos.ui.common.Dates
import com.ixlavio.cleos.ui.common.GlassAlertDialog
import com.ixlavio.cleos.ui.common.GlassDialogPill
import com.ixlavio.cleos.ui.common.GlassTextField
import com.ixlavio.cleos.ui.common.GlassTopBar
import com.ixlavio.cleos.ui.common.avatarLetter
import com.ixlavio.cleos.ui.common.circularPressFeedback
import com.ixlavio.cleos.ui.common.fadeUnderTopBar
import com.ixlavio.cleos.ui.common.tabBarScroll
import com.ixlavio.cleos.ui.common.topBarHeight
import com.ixlavio.cleos.ui.letters.Mailbox
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Builds the avatar request for the given party from the companion entity.
private fun avatarRequest(who: Who, ta: CompanionEntity, meAvatar: String?): AvatarRequest =
    AvatarRequest(
        who = who,
        taId = ta.id,
        taCreatedAt = ta.createdAt,
        avatar = when (who) {
            // Each side has a different "avatar being replaced": for Me it is the global default
            // passed in by the caller, for MeForTa the user picture stored on this companion, and
            // for Ai the companion's own picture. setAvatar later forwards this value to the store
            // together with the new file name.
            Who.Me -> meAvatar
            Who.MeForTa -> ta.userAvatar
            Who.Ai -> ta.avatar
        },
    )

// 主页 tab 的页面主体：可滚动的一列（TA 切换行、头像卡、入口、用量、置顶卡），以及头像 / 改名 / 日期 / 删除等弹窗。
@Composable
private fun BoxScope.HomeTabPage(
    statusTop: Dp,
    bottomInset: Dp,
    collapseOnScroll: NestedScrollConnection,
    pageScroll: ScrollState,
    today: LocalDate,
    c: AppContainer,
    settingsState: State<AppSettings?>,
    currentState: State<CompanionEntity?>,
    firstSaidState: State<Long?>,
    taRowProgressState: State<Float>,
    showTaRowState: State<Boolean>,
    scope: CoroutineScope,
    onOpenSettings: () -> Unit,
    companionsState: State<List<CompanionEntity>>,
    taRowExpandedState: MutableState<Boolean>,
    confirmingDeleteTaState: MutableState<CompanionEntity?>,
    palette: GlassPalette,
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    menuForState: MutableState<Who?>,
    namingState: MutableState<Who?>,
    pickingForState: MutableState<AvatarRequest?>,
    datingState: MutableState<Boolean>,
    saidState: State<Int>,
    lettersState: State<List<LetterEntity>>,
    nowState: State<Long>,
    onOpenLetters: () -> Unit,
    onOpenMemory: () -> Unit,
    onOpenFavorites: () -> Unit,
    rememberedState: State<List<*>>,
    favoriteEntriesState: State<List<*>>,
    usageRowsState: State<List<MessageUsageRow>>,
    avatarProblemState: MutableState<String?>,
    croppingState: MutableState<Pair<AvatarRequest, Uri>?>,
) {
    // Each State is read through a delegate, so the page recomposes when any of them changes. The
    // vars write straight back into the MutableStates owned by HomeTab, which is how a click here
    // opens or closes a dialog.
    val settings by settingsState
    val current by currentState
    val firstSaid by firstSaidState
    val showTaRow by showTaRowState
    val companions by companionsState
    var taRowExpanded by taRowExpandedState
    var confirmingDeleteTa by confirmingDeleteTaState
    var menuFor by menuForState
    var naming by namingState
    var datePicking by datingState
    val letters by lettersState
    val now by nowState
    val remembered by rememberedState
    val favoriteEntries by favoriteEntriesState
    val usageRows by usageRowsState
    var avatarProblem by avatarProblemState
    var cropping by croppingState

    // Nothing is drawn, not even a dialog, until both settings and the current companion have
    // emitted. HomeTab starts both at null, so the first frames of the tab are empty.
    val s = settings ?: return
    val ta = current ?: return
    // Blank names fall back only for display: a user name of spaces shows as DEFAULT_USER and an
    // unnamed companion as "TA". The rename dialog still starts from the raw stored names.
    val me = s.userName.trim().ifEmpty { DEFAULT_USER }
    val ai = ta.name.trim().ifEmpty { "TA" }
    // 享年：优先用用户设的认识日期，否则退回"第一次聊天"那天
    val since = ta.knownSince?.let { LocalDate.ofEpochDay(it) } ?: firstSaid?.let { Dates.dateOf(it) }

    // The nested-scroll connection is outside verticalScroll, so it receives the page's scroll
    // deltas. The top padding clears both the status bar and the top bar because the column itself
    // scrolls underneath the translucent bar, where fadeUnderTopBar fades it out.
    Column(
        Modifier.fillMaxSize()
            .fadeUnderTopBar(top = statusTop + topBarHeight, bottom = bottomInset - 10.dp)
            .nestedScroll(collapseOnScroll)
            .tabBarScroll(pageScroll)
            .verticalScroll(pageScroll)
            .padding(start = 14.dp, top = statusTop + topBarHeight + 8.dp, end = 14.dp, bottom = bottomInset + 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The switcher row and the summary card share an inner column with no spacing, so the
        // row's own bottom padding is the only gap between them. When the row collapses, that gap
        // collapses with it, instead of the outer 14 dp spacing staying behind.
        Column(Modifier.fillMaxWidth()) {
            // showTaRow stays true while the row is expanded or still animating closed, so the
            // collapse animation plays out before the row leaves composition.
            if (showTaRow) {
                // TA 切换行：可见高度与不透明度随展开进度变化，超出部分裁掉
                Box(
                    modifier = Modifier.fillMaxWidth().clipToBounds().layout { measurable, constraints ->
                        val placeable = measurable.measure(constraints)
                        // The row is measured at full height but given only a fraction of it, and
                        // the placeable is shifted up by the hidden part, so its bottom edge shows
                        // first. With a 100 px row at progress 0.5, visibleHeight is 50 and the
                        // row is placed at y = -50, and clipToBounds cuts off the upper half.
                        val progress = taRowProgressState.value.coerceIn(0f, 1f)
                        val visibleHeight = Math.round(placeable.height * progress).coerceIn(0, placeable.height)
                        layout(placeable.width, visibleHeight) {
                            // At zero height nothing is placed, so a fully collapsed row draws
                            // nothing and takes no touches.
                            if (visibleHeight > 0) {
                                placeable.placeRelativeWithLayer(0, visibleHeight - placeable.height) {
                                    // Opacity lags behind height. Alpha stays 0 until progress
                                    // passes about 0.13 (0.15 / 1.15) and reaches 1 exactly at
                                    // progress 1. At progress 0.5 it is 0.5 × 1.15 − 0.15 = 0.425.
                                    alpha = (progress * 1.15f - .15f).coerceIn(0f, 1f)
                                }
                            }
                        }
                    },
                ) {
                    // The 14 dp bottom padding is inside the clipped box, so it shrinks with the
                    // row and is gone when the row is collapsed.
                    Box(Modifier.fillMaxWidth().padding(bottom = 14.dp)) {
                        val tas = companions
                        // Delete needs at least two companions, so the button never appears for
                        // the last one. The delete request always targets the current companion,
                        // not a tapped chip. Adding collapses the row before the new companion is
                        // created and settings open.
                        taRowContent(
                            tas = tas,
                            currentId = ta.id,
                            palette = palette,
                            onSelect = { t -> scope.launch { selectCompanion(c, t.id) } },
                            onAdd = { taRowExpanded = false; scope.launch { addCompanionAndOpenSettings(c, onOpenSettings) } },
                            canDelete = tas.size > 1,
                            onDeleteRequest = { confirmingDeleteTa = ta },
                        )
                    }
                }
            }

            // — 头像 + 名字 + 认识日期 —
            GlassSurface(Modifier.fillMaxWidth(), shape = GlassShape.Rounded(28.dp), contentPadding = PaddingValues(horizontal = 18.dp, vertical = 24.dp)) {
                // HomeTabSummary receives the MutableStates themselves rather than their values.
                // Its taps therefore open the same avatar menu, rename and date dialogs that this
                // page shows further down.
                HomeTabSummary(s, ta, me, palette, ai, picker, menuForState, namingState, pickingForState, datingState, since, saidState)
            }
        }

        // Mailbox decides which letters count as unread or shown at the time now. nowState ticks
        // once a minute, so both counts are recomputed every minute as well as whenever the letter
        // list changes.
        val unreadLetters = Mailbox.unread(letters, now)
        val showingLetters = Mailbox.shown(letters, now)

        // — 一排三个入口：信 / 记忆 / 收藏 —
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // With any unread letters, the tile switches icon, text and accent together: 3 unread
            // letters show "3未读". With none, it shows how many letters are currently shown.
            CompactNavTile(
                icon = if (unreadLetters > 0) Icons.Rounded.MarkEmailUnread else Icons.Rounded.MailOutline,
                title = "信",
                value = if (unreadLetters > 0) "${unreadLetters}未读" else "${showingLetters.size}",
                accent = unreadLetters > 0,
                clickLabel = "打开信箱",
                onClick = onOpenLetters,
                modifier = Modifier.weight(1f),
            )
            CompactNavTile(
                icon = Icons.Rounded.Psychology,
                title = "记忆",
                value = "${remembered.size}",
                accent = false,
                clickLabel = "打开记忆",
                onClick = onOpenMemory,
                modifier = Modifier.weight(1f),
            )
            CompactNavTile(
                icon = Icons.Rounded.BookmarkBorder,
                title = "收藏",
                value = "${favoriteEntries.size}",
                accent = false,
                clickLabel = "打开收藏",
                onClick = onOpenFavorites,
                modifier = Modifier.weight(1f),
            )
        }

        // Token 用量
        TokenUsageCard(usageRows = usageRows, today = today, taName = ai)

        // — 置顶交互卡 —（来自当前 TA 的 taPhones profile）
        val profile = remember(s.taPhones, ta.id) { TaPhoneProfiles.forTa(s.taPhones, ta.id) }
        // The profile lookup is remembered per taPhones value and companion id, so switching
        // companion or editing phone settings picks up the new pinned cards. No pinned cards means
        // no column at all, which avoids an extra 14 dp gap.
        if (profile.pinnedCards.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each pinned card is rebuilt as an InteractiveCard so the shared chat bubble can
                // render it here with pinned set. The unpin action passes that rebuilt card along
                // with the companion id.
                profile.pinnedCards.forEach { card ->
                    val ic = InteractiveCard(
                        id = card.id,
                        title = card.title,
                        html = card.html,
                        stateJson = card.stateJson,
                        heightDp = card.heightDp,
                    )
                    // Card events go through onPinnedEvent into the screen's coroutine scope
                    // together with the current companion and the pinned card. State saves call
                    // the chat repository directly.
                    InteractiveCardBubble(
                        card = ic,
                        pinned = true,
                        modifier = Modifier.fillMaxWidth(),
                        // 主页交互卡的状态不绑会话——用日常会话（convId=0）接住组件的写入
                        onSaveState = { json -> c.chat.updateInteractiveCardState(0L, ta.id, card.id, json) },
                        onSendEvent = { given -> onPinnedEvent(scope, c, ta, card, given) },
                        // 取下置顶
                        onTogglePin = { c.chat.togglePinCard(ta.id, ic) },
                    )
                }
            }
        }
    }

    // — 点头像：弹出头像操作框 —
    menuFor?.let { who ->
        val avatar = if (who == Who.Me) UserAvatars.effective(s, ta) else ta.avatar
        // The menu preview mirrors what the page shows: for Me, the effective user avatar chosen
        // by UserAvatars with a name initial fallback; for the companion, its picture with emoji
        // or initial as the fallback.
        val emoji = if (who == Who.Me) avatarLetter(s.userName, DEFAULT_USER) else (ta.avatarEmoji ?: avatarLetter(ta.name, "TA"))
        // hasMirror tracks the per-companion user picture and hasImage the global default. The
        // dialog uses them to choose its hint line and to offer only the reset rows that would
        // change something.
        val hasMirror = ta.userAvatar != null
        val hasImage = s.userAvatar != null
        val hasTaImage = ta.avatar != null || ta.avatarEmoji != null
        // Every change and reset callback first clears menuFor, so the menu closes before the
        // system picker opens or the save starts.
        GlassAvatarActionDialog(
            who = who,
            meName = me,
            aiName = ai,
            previewFile = avatar,
            previewLetter = emoji,
            hasExclusiveMeAvatar = hasMirror,
            hasDefaultMeAvatar = hasImage,
            hasAiCustomAvatar = hasTaImage,
            onDismiss = { menuFor = null },
            onChangeDefaultMe = { onPickMeAvatar(ta, s, menuForState, picker, pickingForState) },
            onResetDefaultMe = { onResetMeAvatar(ta, s, menuForState, c, avatarProblemState) },
            onChangeAi = { onPickAiAvatar(ta, s, menuForState, picker, pickingForState) },
            onResetAi = { onResetAiAvatar(ta, s, menuForState, c, avatarProblemState) },
            onChangeExclusiveMe = { onPickMeForTaAvatar(ta, s, menuForState, picker, pickingForState) },
            onResetExclusiveMe = { onResetMeForTaAvatar(ta, s, menuForState, c, avatarProblemState) },
        )
    }

    // — 裁剪选中的头像图 —
    cropping?.let { (request, uri) ->
        AvatarCropDialog(
            uri = uri,
            onDismiss = { cropping = null },
            onCrop = { bm ->
                onCropped(c, croppingState, request, avatarProblemState, bm)
            },
        )
    }

    // — 换头像这件事没成功时冒个气泡，让人知道不是按钮坏了 —
    avatarProblem?.let { msg ->
        GlassAlertDialog(
            onDismissRequest = { avatarProblem = null },
            confirmButton = { GlassDialogPill("知道了", { avatarProblem = null }, compact = true) },
            title = { Text("出了点问题") },
            text = { Text(msg) },
        )
    }

    // — 改名 —
    naming?.let { who ->
        NameDialog(
            title = if (who == Who.Me) "你的名字" else "TA 的名字",
            initial = if (who == Who.Me) s.userName else ta.name,
            onDismiss = { naming = null },
            onSave = { onNamed(c, namingState, who, ta, it) },
        )
    }

    // — 改认识日期 —
    if (datePicking) {
        // The picker opens on the known-since date, or today when there is neither a manual date
        // nor a first message. The reset option appears only when a manual date is stored, because
        // clearing that date is what falls back to the first message.
        GlassDatePickerDialog(
            initial = since ?: today,
            today = today,
            canResetToFirstSaid = ta.knownSince != null,
            onResetToFirstSaid = { onDateCleared(c, datingState, ta) },
            onDismiss = { datePicking = false },
            onConfirm = { onDatePicked(c, datingState, ta, it) },
        )
    }

    // — 删除 TA 前的确认 —
    confirmingDeleteTa?.let { targetTa ->
        val name = targetTa.name.trim().ifEmpty { "这位 TA" }
        // Dismissing only clears the pending target. Nothing is deleted unless the confirm button
        // inside DeleteConfirmContent is pressed.
        Dialog(onDismissRequest = { confirmingDeleteTa = null }) {
            GlassSurface(
                modifier = Modifier.width(308.dp),
                style = palette.card,
                shape = GlassShape.Rounded(26.dp),
                contentPadding = PaddingValues(22.dp),
            ) {
                // The state holders, not their values, are passed down so that confirming can
                // close this dialog and collapse the switcher row on its own.
                DeleteConfirmContent(name, palette, targetTa, c, confirmingDeleteTaState, taRowExpandedState)
            }
        }
    }
}

/**
 * Display name used when the user name is blank, both in page text and as the source of the
 * fallback avatar letter.
 */
private const val DEFAULT_USER = "我"

/**
 * 首页玻璃卡片里的内容：两人头像、相识天数、统计数字。
 */
@Composable
private fun BoxScope.HomeTabSummary(
    s: AppSettings,
    ta: CompanionEntity,
    me: String,
    palette: GlassPalette,
    ai: String,
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    menuFor: MutableState<Who?>,
    naming: MutableState<Who?>,
    pickingFor: MutableState<AvatarRequest?>,
    dating: MutableState<Boolean>,
    since: LocalDate?,
    said: State<Int>,
) {
    // Remembered per settings and companion pair. Only its listen-together seconds are used in
    // this card.
    val taPhone = remember(s.taPhones, ta.id) { TaPhoneProfiles.forTa(s.taPhones, ta.id) }
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // The user's avatar tap always opens the action menu, which offers both the global default
        // picture and the picture used only with this companion. The name tap opens the rename
        // dialog for Me.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // 我（用户）—— 用户头像 / 用户名字
            Person(UserAvatars.effective(s, ta), me, avatarLetter(s.userName, "我"), "我",
                { menuFor.value = Who.Me }, { naming.value = Who.Me })
            // The 26 dp bottom padding lifts the star above the row's centre line, toward the
            // avatars rather than the middle of avatar plus name.
            Text("✧", color = palette.accentContent, fontSize = 20.sp,
                modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 26.dp))
            // 空着的 TA 头像直接点开选张图 —— 不为它先摆一排菜单。
            val taLabel = if (ta.name.isBlank()) null else "TA"
            // A companion with neither a picture nor an emoji goes straight to the picker as
            // Who.Ai; once either exists, the tap opens the menu instead. The "TA" label is
            // dropped for an unnamed companion, whose name already displays as "TA".
            Person(ta.avatar, ai, ta.avatarEmoji ?: avatarLetter(ta.name, "TA"), taLabel,
                { if (ta.avatar == null && ta.avatarEmoji == null) pickAvatar(picker, pickingFor, Who.Ai, ta, s.userAvatar) else menuFor.value = Who.Ai },
                { naming.value = Who.Ai })
        }
        Spacer(Modifier.height(20.dp))
        // 第几天认识：tap 改第一天是哪天。
        Column(modifier = Modifier.clickable { dating.value = true }, horizontalAlignment = Alignment.CenterHorizontally) {
            // The day number calls Dates.today() on every composition rather than using the today
            // value HomeTab remembered once. A known-since date equal to today reads as day 1.
            Text(since?.let { "认识的第 ${Home.dayNumber(it, Dates.today())} 天" } ?: "还没开始聊",
                color = palette.accentContent, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(3.dp))
            // Without a start date, the card says counting will begin from the first message,
            // matching the fallback the page uses for since.
            Text(since?.let { "${it.year}年${it.monthValue}月${it.dayOfMonth}日 起" } ?: "从第一句话算起",
                color = palette.contentSecondary, fontSize = 12.sp)
        }
        Spacer(Modifier.height(20.dp))
        // 统计：累计说了几句 / 一起听了几分钟。
        val minutesListened = taPhone.listenTogetherSeconds / 60
        // minutesListened is whole minutes by integer division, so 125 seconds show as 2 and 59
        // seconds as 0.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // %,d inserts the default locale's grouping separators, so 12345 becomes "12,345"
            // under an English locale.
            QuietMetric(String.format("%,d", said.value), "句对话")
            QuietMetric(String.format("%,d", minutesListened), "分钟一起听")
        }
    }
}

/**
 * Lays out the companion switcher: one 58 dp chip per companion in list order, then the add
 * button, then the delete button when allowed, all in a horizontally scrolling row. The default
 * ripple is turned off everywhere, and circularPressFeedback draws the press effect from the same
 * interaction source as the click.
 */
@Composable
private fun BoxScope.taRowContent(
    tas: List<CompanionEntity>,
    currentId: Long,
    palette: GlassPalette,
    onSelect: (CompanionEntity) -> Unit,
    onAdd: () -> Unit,
    canDelete: Boolean,
    onDeleteRequest: () -> Unit,
) {
    // 头像行可水平滚动，后接“添加”和（可选的）“删除”按钮。
    Row(
        modifier = Modifier
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        tas.forEach { t ->
            val selected = t.id == currentId
            // Each chip's interaction source is remembered by companion id, so its press feedback
            // stays with the right chip when the list is reordered or shortened.
            val chipInteractionSource = remember(t.id) { MutableInteractionSource() }
            Column(
                modifier = Modifier
                    .width(50.dp + 8.dp)
                    .clickable(
                        interactionSource = chipInteractionSource,
                        indication = null,
                        onClickLabel = "和${t.name.ifBlank { "TA" }}聊",
                    ) { onSelect(t) },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The selected chip gets a 2 dp accent ring. The 4 dp padding inside the 54 dp box
                // leaves exactly the 46 dp passed to Avatar.
                Box(
                    modifier = Modifier
                        .size(54.dp)
                        .circularPressFeedback(chipInteractionSource)
                        .then(if (selected) Modifier.border(2.dp, palette.accent, CircleShape) else Modifier)
                        .padding(4.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Avatar(
                        file = t.avatar,
                        letter = t.avatarEmoji ?: avatarLetter(t.name, "TA"),
                        size = 46.dp
                    )
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    text = t.name.ifBlank { "TA" },
                    color = if (selected) palette.accentContent else palette.contentSecondary,
                    fontSize = 12.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }

        // The add button reuses the chip's 58 dp width and 54 dp circle, so it lines up with the
        // avatars and its label sits on the same baseline as the names.
        val addInteractionSource = remember { MutableInteractionSource() }
        Column(
            modifier = Modifier
                .width(50.dp + 8.dp)
                .clickable(
                    interactionSource = addInteractionSource,
                    indication = null,
                    onClick = onAdd,
                ),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .size(54.dp)
                    .circularPressFeedback(addInteractionSource)
                    .padding(4.dp)
                    .background(palette.content.copy(alpha = 0.08f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Rounded.Add, "添加一个 TA", tint = palette.contentSecondary)
            }
            Spacer(Modifier.height(4.dp))
            Text("添加", color = palette.contentSecondary, fontSize = 12.sp)
        }

        // Delete is only offered when the caller allows it. Its circle is tinted more strongly in
        // dark palettes, at 0.16 alpha against 0.10.
        if (canDelete) {
            val deleteInteractionSource = remember { MutableInteractionSource() }
            Column(
                modifier = Modifier
                    .width(50.dp + 8.dp)
                    .clickable(
                        interactionSource = deleteInteractionSource,
                        indication = null,
                        onClick = onDeleteRequest,
                    ),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    modifier = Modifier
                        .size(54.dp)
                        .circularPressFeedback(deleteInteractionSource)
                        .padding(4.dp)
                        .background(
                            palette.error.copy(alpha = if (palette.dark) 0.16f else 0.10f),
                            CircleShape,
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Rounded.DeleteOutline, "删除当前 TA", tint = palette.error)
                }
                Spacer(Modifier.height(4.dp))
                Text("删除", color = palette.error, fontSize = 12.sp)
            }
        }
    }
}

// Content of the glass date picker: the header with month navigation, the year grid or
// day grid, and the footer buttons. onYearPicked, onConfirmSelected and MonthNavButton are
// defined elsewhere in this file.
@Composable
private fun BoxScope.GlassDatePickerDialogContent(
    today: LocalDate,
    palette: GlassPalette,
    selected: MutableState<LocalDate>,
    displayedMonth: MutableState<YearMonth>,
    pickingYear: MutableState<Boolean>,
    currentYm: YearMonth,
    canResetToFirstSaid: Boolean,
    onResetToFirstSaid: () -> Unit,
    onDismiss: () -> Unit,
    onConfirm: (LocalDate) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("从哪天算起", color = palette.contentSecondary, fontSize = 12.sp)
            // The header shows the selected date, which can lie in a different month from the grid
            // currently being browsed.
            val v = selected.value
            Text(
                "${v.year}年${v.monthValue}月${v.dayOfMonth}日",
                color = palette.accentContent,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        // 月份导航：年月标签在左，翻月按钮在右
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 年份标签：点击切换「选年」模式
            Text(
                "${displayedMonth.value.year}年 ${displayedMonth.value.monthValue}月${if (pickingYear.value) " ▴" else " ▾"}",
                color = palette.content,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .clickable { pickingYear.value = !pickingYear.value }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            )
            // Going back a month has no limit, but going forward is disabled once the displayed
            // month reaches today's month, so the grid never shows a month after today.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                MonthNavButton(
                    icon = Icons.AutoMirrored.Rounded.KeyboardArrowLeft,
                    enabled = true,
                    label = "上个月",
                    onClick = { displayedMonth.value = displayedMonth.value.minusMonths(1) },
                )
                MonthNavButton(
                    icon = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                    enabled = displayedMonth.value.isBefore(currentYm),
                    label = "下个月",
                    onClick = { displayedMonth.value = displayedMonth.value.plusMonths(1) },
                )
            }
        }

        // The year grid lists this year and the eleven before it, newest first, in three rows of
        // four. Earlier years are still reachable by paging back a month at a time.
        if (pickingYear.value) {
            // 年选择宫格：今年往前 12 年
            val years = (today.year downTo today.year - 11).toList()
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                years.chunked(4).forEach { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach { y ->
                            val selectedCell = y == displayedMonth.value.year
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(34.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(
                                        if (selectedCell) palette.accent.copy(alpha = if (palette.dark) 0.28f else 0.16f)
                                        else palette.content.copy(alpha = 0.05f),
                                    )
                                    .clickable { onYearPicked(y, today, displayedMonth, pickingYear) },
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    "$y",
                                    color = if (selectedCell) palette.accentContent else palette.content,
                                    fontSize = 13.sp,
                                    fontWeight = if (selectedCell) FontWeight.SemiBold else FontWeight.Normal,
                                )
                            }
                        }
                    }
                }
            }
        } else {
            // 星期头：周一起
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                listOf("一", "二", "三", "四", "五", "六", "日").forEach { wd ->
                    Text(
                        wd,
                        modifier = Modifier.weight(1f),
                        color = palette.contentSecondary,
                        fontSize = 11.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            // leading turns java.time's Monday = 1 … Sunday = 7 into a Monday-first offset. For a
            // 31-day month that starts on a Wednesday, leading is 2, totalCells is 33 and rows is
            // (33 + 6) / 7 = 5.
            val firstOfMonth = displayedMonth.value.atDay(1)
            val leading = firstOfMonth.dayOfWeek.value - DayOfWeek.MONDAY.value
            val daysInMonth = displayedMonth.value.lengthOfMonth()
            val totalCells = leading + daysInMonth
            val rows = (totalCells + 6) / 7
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                repeat(rows) { r ->
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        // index maps a cell to a day of the month. In row 0 of that example,
                        // columns 0 and 1 give -1 and 0 and stay blank, and column 2 gives day 1.
                        // Any cell past daysInMonth is blank too.
                        repeat(7) { c ->
                            val index = r * 7 + c - leading + 1
                            if (index in 1..daysInMonth) {
                                val date = displayedMonth.value.atDay(index)
                                val isSel = date == selected.value
                                val isToday = date == today
                                // Days after today are drawn faded and get no click handler, which
                                // keeps the selection from ever moving into the future.
                                val enabled = !date.isAfter(today)
                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .height(34.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // 圆固定 32dp，居中放在等分宽度（weight(1)）的日历格里
                                    Box(
                                        modifier = Modifier
                                            .size(32.dp)
                                            .clip(CircleShape)
                                            .then(
                                                when {
                                                    // Selection takes precedence over the today ring, so
                                                    // the selected day is filled even when it is today.
                                                    isSel -> Modifier.background(palette.accent)
                                                    isToday -> Modifier.border(
                                                        1.dp,
                                                        palette.accent.copy(alpha = 0.55f),
                                                        CircleShape,
                                                    )
                                                    else -> Modifier
                                                },
                                            )
                                            .then(
                                                if (enabled) Modifier.clickable {
                                                    selected.value = date
                                                } else Modifier,
                                            ),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Text(
                                            "$index",
                                            color = when {
                                                isSel -> Color.White
                                                !enabled -> palette.contentSecondary.copy(alpha = 0.3f)
                                                else -> palette.content
                                            },
                                            fontSize = 13.sp,
                                            fontWeight = if (isSel || isToday) FontWeight.SemiBold else FontWeight.Normal,
                                        )
                                    }
                                }
                            } else {
                                // Blank cells take the same weight and height as day cells, which
                                // keeps all seven columns aligned in every row.
                                Spacer(Modifier.weight(1f).height(34.dp))
                            }
                        }
                    }
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 1 dp spacer gives SpaceBetween a left child when no reset option is shown, which
            // keeps the two pills on the right edge.
            if (canResetToFirstSaid) {
                TextButton(
                    onClick = onResetToFirstSaid,
                    contentPadding = PaddingValues(horizontal = 6.dp),
                ) {
                    Text("按第一句话算", color = palette.accentContent, fontSize = 12.sp)
                }
            } else {
                Spacer(Modifier.width(1.dp))
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both pills only report to the caller. Closing the dialog is left to the caller's
                // onDismiss or onConfirm, which clear the dating flag.
                GlassDialogPill("取消", onDismiss)
                // Confirm receives the selection through onConfirmSelected, while cancel calls
                // onDismiss directly.
                GlassDialogPill("确定", { onConfirmSelected(onConfirm, selected) }, emphasized = true)
            }
        }
    }
}

private fun readSettings(settings: State<AppSettings>) = settings.value

private fun readCompanions(companions: State<List<CompanionEntity>>) = companions.value

private fun readCurrent(current: State<CompanionEntity>) = current.value

private fun readFirstSaid(firstSaid: State<Long>) = firstSaid.value

private fun readSaid(said: State<Int>) = said.value

private fun readLetters(letters: State<List<LetterEntity>>) = letters.value

private fun readNow(now: State<Long>) = now.value

private fun readRemembered(remembered: State<List<MemoryEntity>>) = remembered.value

private fun readFavoriteEntries(favoriteEntries: State<List<FavoriteEntity>>) = favoriteEntries.value

private fun readUsageRows(usageRows: State<List<MessageUsageRow>>) = usageRows.value

private fun readPickingFor(pickingFor: MutableState<AvatarRequest?>) = pickingFor.value

private fun setPickingFor(pickingFor: MutableState<AvatarRequest?>, request: AvatarRequest) {
    pickingFor.value = request
}

private fun readCropping(cropping: MutableState<Pair<AvatarRequest, Uri>?>) = cropping.value

private fun setCropping(cropping: MutableState<Pair<AvatarRequest, Uri>?>, pair: Pair<AvatarRequest, Uri>) {
    cropping.value = pair
}

private fun readAvatarProblem(avatarProblem: MutableState<String?>) = avatarProblem.value

internal fun setAvatarProblem(avatarProblem: MutableState<String?>, message: String) {
    avatarProblem.value = message
}

private fun readMenuFor(menuFor: MutableState<Who?>) = menuFor.value

private fun setMenuFor(menuFor: MutableState<Who?>, who: Who) {
    menuFor.value = who
}

private fun readNaming(naming: MutableState<Who?>) = naming.value

private fun setNaming(naming: MutableState<Who?>, who: Who) {
    naming.value = who
}

private fun readDating(dating: MutableState<Boolean>) = dating.value

private fun setDating(dating: MutableState<Boolean>, value: Boolean) {
    dating.value = value
}

internal fun readTaRowExpanded(taRowExpanded: MutableState<Boolean>) = taRowExpanded.value

internal fun setTaRowExpanded(taRowExpanded: MutableState<Boolean>, value: Boolean) {
    taRowExpanded.value = value
}

private fun readConfirmingDeleteTa(confirmingDeleteTa: MutableState<CompanionEntity?>) = confirmingDeleteTa.value

private fun setConfirmingDeleteTa(confirmingDeleteTa: MutableState<CompanionEntity?>, entity: CompanionEntity?) {
    confirmingDeleteTa.value = entity
}

private fun readShowTaRow(showTaRow: State<Boolean>) = showTaRow.value

// The row stays visible while expanded or while its collapse animation is still running.
private fun isTaRowVisible(taRowProgressState: State<Float>, taRowExpanded: MutableState<Boolean>): Boolean =
    readTaRowExpanded(taRowExpanded) || (taRowProgressState.value > 0.001f)

/**
 * The request must be stored before the picker launches, because the picker's result callback in
 * HomeTab reads and clears it to learn whose avatar the returned image is for.
 */
private fun pickAvatar(picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>, pickingFor: MutableState<AvatarRequest?>, who: Who, ta: CompanionEntity, meAvatar: String?) {
    setPickingFor(pickingFor, avatarRequest(who, ta, meAvatar))
    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

/**
 * Used for resets, which pass a null file name. The work runs in the app scope, so it is not
 * cancelled when the tab leaves. On failure, the file is handed to discardAvatar and the exception
 * message, or a fixed fallback, is posted to the alert. Cancellation is rethrown so it never shows
 * as an avatar problem.
 */
private fun saveAvatar(c: AppContainer, avatarProblem: MutableState<String?>, request: AvatarRequest, file: String?) {
    c.appScope.launch {
        try {
            setAvatar(c, request, file)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            c.companions.discardAvatar(file)
            setAvatarProblem(avatarProblem, e.message ?: "头像没能保存，请重新选择")
        }
    }
}

/**
 * Draws the home tab's top bar. Tapping the title toggles the companion switcher, and the title
 * pill gets the animated iridescent border, which is brighter while the switcher is expanded.
 */
@Composable
internal fun BoxScope.homeTabGlassPage(pageScroll: ScrollState, scope: CoroutineScope, taRowExpanded: MutableState<Boolean>, onOpenSettings: () -> Unit, page: Backdrop) {
    // Expanding the row scrolls the page back to the top so it comes into view.
    val onTaRowToggle = remember(pageScroll, scope) {
        {
            // The toggle reads taRowExpanded at click time, so the lambda only needs to be
            // remembered by scroll state and scope. Expanding while scrolled animates back to the
            // top, because the switcher sits at the very start of the column. Collapsing leaves
            // the scroll position alone.
            val next = !readTaRowExpanded(taRowExpanded)
            setTaRowExpanded(taRowExpanded, next)
            if (next && pageScroll.value > 0) {
                scope.launch {
                    pageScroll.animateScrollTo(0)
                }
            }
        }
    }
    GlassTopBar(
        title = "我们",
        backdrop = page,
        trailing = {
            GlassIconButton(
                icon = Icons.Rounded.Settings,
                contentDescription = "设置",
                onClick = onOpenSettings,
                backdrop = page
            )
        },
        onTitleClick = onTaRowToggle,
        modifier = Modifier.appleIridescentPillBorder(readTaRowExpanded(taRowExpanded))
    )

}

// Click handlers for the home tab's pinned-event, avatar, naming and dating actions.

private fun onPinnedEvent(
    scope: CoroutineScope,
    c: AppContainer,
    ta: CompanionEntity,
    pinned: PinnedCard,
    event: String,
) {
    // The event is sent in the screen's scope, so it is cancelled if the home tab leaves
    // composition before the send finishes.
    scope.launch { sendCardEvent(c, ta, pinned, event) }
}

private fun onPickMeForTaAvatar(
    ta: CompanionEntity,
    s: AppSettings,
    menuFor: MutableState<Who?>,
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pickingFor: MutableState<AvatarRequest?>,
) {
    // The global default avatar is passed along, but for Who.MeForTa, avatarRequest records the
    // companion's own user picture as the one being replaced.
    menuFor.value = null
    pickAvatar(picker, pickingFor, Who.MeForTa, ta, s.userAvatar)
}

// Saving with no file resets the avatar.
private fun onResetMeForTaAvatar(
    ta: CompanionEntity,
    s: AppSettings,
    menuFor: MutableState<Who?>,
    c: AppContainer,
    avatarProblem: MutableState<String?>,
) {
    // Like the other resets, this goes through the private saveAvatar, so a failed reset still
    // reports to the avatar alert.
    menuFor.value = null
    saveAvatar(c, avatarProblem, avatarRequest(Who.MeForTa, ta, s.userAvatar), null)
}

private fun onPickMeAvatar(
    ta: CompanionEntity,
    s: AppSettings,
    menuFor: MutableState<Who?>,
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pickingFor: MutableState<AvatarRequest?>,
) {
    menuFor.value = null
    // For Me, the current global default goes into the request as the picture being replaced.
    pickAvatar(picker, pickingFor, Who.Me, ta, s.userAvatar)
}

private fun onResetMeAvatar(
    ta: CompanionEntity,
    s: AppSettings,
    menuFor: MutableState<Who?>,
    c: AppContainer,
    avatarProblem: MutableState<String?>,
) {
    menuFor.value = null
    saveAvatar(c, avatarProblem, avatarRequest(Who.Me, ta, s.userAvatar), null)
}

private fun onPickAiAvatar(
    ta: CompanionEntity,
    s: AppSettings,
    menuFor: MutableState<Who?>,
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pickingFor: MutableState<AvatarRequest?>,
) {
    menuFor.value = null
    // The user avatar argument has no effect for Ai, since avatarRequest records the companion's
    // own picture in that case.
    pickAvatar(picker, pickingFor, Who.Ai, ta, s.userAvatar)
}

private fun onResetAiAvatar(
    ta: CompanionEntity,
    s: AppSettings,
    menuFor: MutableState<Who?>,
    c: AppContainer,
    avatarProblem: MutableState<String?>,
) {
    menuFor.value = null
    saveAvatar(c, avatarProblem, avatarRequest(Who.Ai, ta, s.userAvatar), null)
}

// Closes the crop step and stores the cropped bitmap in the app scope, so it outlives the screen.
private fun onCropped(
    c: AppContainer,
    cropping: MutableState<Pair<AvatarRequest, Uri>?>,
    request: AvatarRequest,
    avatarProblem: MutableState<String?>,
    bitmap: Bitmap,
) {
    // Because of the argument order, this calls the suspend saveAvatar overload that takes a
    // Bitmap, which writes an image file before assigning it. The reset overload that takes a file
    // name is not used here.
    cropping.value = null
    c.appScope.launch { saveAvatar(c, bitmap, request, avatarProblem) }
}

private fun onNamed(
    c: AppContainer,
    naming: MutableState<Who?>,
    who: Who,
    ta: CompanionEntity,
    name: String,
) {
    // The dialog closes at once, and the name, already trimmed by NameDialog, is applied in the
    // app scope, so the write is not cancelled with the screen.
    naming.value = null
    c.appScope.launch { applyName(who, c, ta, name) }
}

private fun onDateCleared(
    c: AppContainer,
    dating: MutableState<Boolean>,
    ta: CompanionEntity,
) {
    dating.value = false
    // Clearing knownSince makes the page fall back to the date of the first message, or to no date
    // at all when nothing has been said yet.
    c.appScope.launch { c.companions.update(ta.id) { it.copy(knownSince = null) } }
}

// The picked date is stored as an epoch day.
private fun onDatePicked(
    c: AppContainer,
    dating: MutableState<Boolean>,
    ta: CompanionEntity,
    picked: LocalDate,
) {
    dating.value = false
    // toEpochDay gives the same day count that the page reads back with LocalDate.ofEpochDay when
    // it computes since.
    val day = picked.toEpochDay()
    c.appScope.launch { updateCompanionDay(c, ta, day) }
}

@Composable
private fun BoxScope.DeleteConfirmContent(
    targetName: String,
    palette: GlassPalette,
    targetTa: CompanionEntity,
    c: com.ixlavio.cleos.AppContainer,
    confirmingDeleteTa: MutableState<CompanionEntity?>,
    taRowExpanded: MutableState<Boolean>,
) {
    // 确认删除：关闭确认框、收起行，再在应用作用域里删除该 TA 的数据
    fun confirmDelete() {
        // Only the id goes into the launched removal. The dialog is cleared and the row collapsed
        // synchronously, before the app-scope work starts, so the dialog does not stay on screen
        // while data is removed.
        val id = targetTa.id
        confirmingDeleteTa.value = null
        taRowExpanded.value = false
        c.appScope.launch { removeCompanion(c, id) }
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "删除「$targetName」？",
            color = palette.content,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            "将删除与${targetName}的聊天记录、TA 写的日记、来往信件、记忆、设定和专属手机数据，" +
                "删除后无法恢复。",
            color = palette.contentSecondary,
            fontSize = 13.sp,
            lineHeight = 20.sp,
        )
        Row(
            modifier = Modifier.align(Alignment.End),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel only clears the target, which removes the dialog from the page and leaves the
            // switcher as it was.
            TextButton(onClick = { confirmingDeleteTa.value = null }) {
                Text("取消", color = palette.content)
            }
            // 危险操作：error 颜色表态
            TextButton(onClick = ::confirmDelete) {
                Text(
                    "确认删除",
                    color = palette.error,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/** Compact clickable glass tile: icon + small title + one-line value. The accent variant
 *  paints icon and value in accentContent. */
@Composable
private fun CompactNavTile(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    title: String,
    value: String,
    accent: Boolean,
    clickLabel: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The click label is what accessibility services announce for the tile's action. The modifier
    // passed in, which carries the row weight, is applied before clickable so the whole weighted
    // area responds.
    val palette = LocalGlassPalette.current
    GlassSurface(
        modifier = modifier.clickable(
            onClickLabel = clickLabel,
            onClick = onClick,
        ),
        shape = GlassShape.Rounded(16.dp),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 9.dp),
        content = { compactNavTileContent(accent, palette, icon, title, value) },
    )
}

@Composable
private fun BoxScope.compactNavTileContent(
    accent: Boolean,
    palette: GlassPalette,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    title: String,
    value: String,
) {
    // In accent mode the icon and value take accentContent. Otherwise the value drops to
    // contentTertiary, one step fainter than the title.
    val highlight = if (accent) palette.accentContent else palette.content
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Icon(
            icon,
            contentDescription = null,
            tint = highlight,
            modifier = Modifier.size(18.dp),
        )
        Text(
            title,
            color = palette.content,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            value,
            color = if (accent) palette.accentContent else palette.contentTertiary,
            fontSize = 10.sp,
            fontWeight = if (accent) FontWeight.Medium else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Quiet home metric: just a number + a faint label (no glass plate). */
@Composable
private fun QuietMetric(value: String, label: String) {
    val palette = LocalGlassPalette.current
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // The "tnum" feature asks the font for tabular figures, so the digits of a changing count
        // keep equal widths and the number does not jitter.
        Text(value, color = palette.content, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
            style = androidx.compose.ui.text.TextStyle(fontFeatureSettings = "tnum"))
        Spacer(Modifier.height(2.dp))
        Text(label, color = palette.contentSecondary, fontSize = 12.sp)
    }
}

/** Avatar with a tappable name below it and an optional secondary label. */
@Composable
private fun Person(
    file: String?,
    name: String,
    letter: String,
    label: String?,
    onAvatar: () -> Unit,
    onName: () -> Unit,
) {
    // The fixed 104 dp width keeps both people the same size whatever their names, and a long name
    // is ellipsized on a single line.
    val p = LocalGlassPalette.current
    Column(
        modifier = Modifier.width(104.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The avatar gets a click label and a content description made from the name plus a fixed
        // suffix, so a screen reader can say whose picture it is.
        Avatar(
            file,
            letter,
            84.dp,
            Modifier
                .clickable(onClickLabel = "\u6362\u5934\u50cf", onClick = onAvatar)
                .semantics { contentDescription = name + "\u7684\u5934\u50cf" },
        )
        Spacer(Modifier.height(9.dp))
        Text(
            name,
            modifier = Modifier.clickable(onClickLabel = "\u6539\u540d\u5b57", onClick = onName),
            color = p.content,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        if (label != null) {
            Text(label, color = p.contentSecondary, fontSize = 12.sp)
        }
    }
}

/**
 * Wraps the action content in a platform Dialog, which also dismisses on back or an outside tap,
 * and passes every callback through unchanged.
 */
@Composable
private fun GlassAvatarActionDialog(
    who: Who,
    meName: String,
    aiName: String,
    previewFile: String?,
    previewLetter: String,
    hasExclusiveMeAvatar: Boolean,
    hasDefaultMeAvatar: Boolean,
    hasAiCustomAvatar: Boolean,
    onDismiss: () -> Unit,
    onChangeExclusiveMe: () -> Unit,
    onResetExclusiveMe: () -> Unit,
    onChangeDefaultMe: () -> Unit,
    onResetDefaultMe: () -> Unit,
    onChangeAi: () -> Unit,
    onResetAi: () -> Unit,
) {
    val p = LocalGlassPalette.current
    Dialog(onDismissRequest = onDismiss) {
        GlassAvatarActionContent(
            palette = p,
            previewFile = previewFile,
            previewLetter = previewLetter,
            who = who,
            meName = meName,
            aiName = aiName,
            hasExclusiveMeAvatar = hasExclusiveMeAvatar,
            hasDefaultMeAvatar = hasDefaultMeAvatar,
            hasAiCustomAvatar = hasAiCustomAvatar,
            onChangeExclusiveMe = onChangeExclusiveMe,
            onResetExclusiveMe = onResetExclusiveMe,
            onChangeDefaultMe = onChangeDefaultMe,
            onResetDefaultMe = onResetDefaultMe,
            onChangeAi = onChangeAi,
            onResetAi = onResetAi,
            onDismiss = onDismiss,
        )
    }
}

private fun taRowLambda(onSelect: (Long) -> Unit, t: CompanionEntity): Unit {
    onSelect(t.id)
    return Unit
}

// Body of the avatar action dialog: a glass card with the avatar, its caption and
// hint, the actions available for the chosen side, and a cancel button.
@Composable
private fun GlassAvatarActionContent(
    palette: GlassPalette,
    previewFile: String?,
    previewLetter: String,
    who: Who,
    meName: String,
    aiName: String,
    hasExclusiveMeAvatar: Boolean,
    hasDefaultMeAvatar: Boolean,
    hasAiCustomAvatar: Boolean,
    onChangeExclusiveMe: () -> Unit,
    onResetExclusiveMe: () -> Unit,
    onChangeDefaultMe: () -> Unit,
    onResetDefaultMe: () -> Unit,
    onChangeAi: () -> Unit,
    onResetAi: () -> Unit,
    onDismiss: () -> Unit,
) {
    GlassSurface(modifier = Modifier.width(308.dp), style = palette.card, shape = GlassShape.Rounded(26.dp), contentPadding = PaddingValues(20.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Avatar(file = previewFile, letter = previewLetter, size = 44.dp)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        text = if (who == Who.Me) "${meName}的头像" else "${aiName}的头像",
                        color = palette.content,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The hint line is chosen in priority order. For the user, a per-companion
                    // picture beats the global default, which beats the letter fallback. For the
                    // companion, it depends only on whether a picture or emoji is set.
                    Text(
                        text = when {
                            who == Who.Me && hasExclusiveMeAvatar -> "当前正使用对${aiName}的专属头像"
                            who == Who.Me && hasDefaultMeAvatar -> "当前正使用全局默认头像"
                            who == Who.Me -> "当前使用首字默认头像"
                            hasAiCustomAvatar -> "可以换一张新头像或用回首字"
                            else -> "选择一张喜欢的图片作头像"
                        },
                        color = palette.contentSecondary,
                        fontSize = 12.sp,
                    )
                }
            }
            // Change rows are always listed, and each reset row appears only when there is
            // something to reset. The user side therefore shows two to four rows and the companion
            // side one or two.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (who == Who.Me) {
                    GlassActionRow(Icons.Rounded.Image, "仅在${aiName}这里换一张", onChangeExclusiveMe)
                    if (hasExclusiveMeAvatar) GlassActionRow(Icons.Rounded.Refresh, "对${aiName}改回默认头像", onResetExclusiveMe)
                    GlassActionRow(Icons.Rounded.Image, "更换全局默认头像", onChangeDefaultMe)
                    if (hasDefaultMeAvatar) GlassActionRow(Icons.Rounded.Refresh, "默认头像用回首字", onResetDefaultMe)
                } else {
                    GlassActionRow(Icons.Rounded.Image, "换一张头像", onChangeAi)
                    if (hasAiCustomAvatar) GlassActionRow(Icons.Rounded.Refresh, "用回首字头像", onResetAi)
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                GlassDialogPill("取消", onDismiss)
            }
        }
    }
}

@Composable
private fun GlassActionRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    val p = LocalGlassPalette.current
    // Clipping comes before background and clickable, so both the tint and the press ripple stay
    // inside the rounded corners.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(p.content.copy(alpha = if (p.dark) 0.08f else 0.05f))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(18.dp), tint = p.contentSecondary)
        Text(label, color = p.content, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * In-app graphical date picker shown as a glass [Dialog] on the current glass palette.
 * An [initial] date after [today] starts the selection at [today].
 */
@Composable
private fun GlassDatePickerDialog(
    initial: LocalDate,
    today: LocalDate,
    canResetToFirstSaid: Boolean,
    onResetToFirstSaid: () -> Unit,
    onDismiss: () -> Unit,
    onConfirm: (LocalDate) -> Unit,
) {
    val p = LocalGlassPalette.current
    // These remembers have no keys, so the state is created when the dialog enters composition and
    // kept while it stays open. A future initial date is clamped to today, so the first selection
    // is always a pickable day.
    val selected = remember { mutableStateOf(if (initial.isAfter(today)) today else initial) }
    // Browsing starts on the month of the clamped selection, never a month after today.
    val displayedMonth = remember { mutableStateOf(YearMonth.from(selected.value)) }
    val pickingYear = remember { mutableStateOf(false) }
    // currentYm is the upper bound that disables the next-month button in the content.
    val currentYm = YearMonth.from(today)

    Dialog(onDismissRequest = onDismiss) {
        GlassSurface(Modifier.width(326.dp), style = p.card, shape = GlassShape.Rounded(28.dp), contentPadding = PaddingValues(20.dp)) {
            // All picker state is held here and passed down with its setter, so GlassDatePickerDialogContent
            // only reads values and reports changes.
            GlassDatePickerDialogContent(
                today = today,
                palette = p,
                selected = selected,
                displayedMonth = displayedMonth,
                pickingYear = pickingYear,
                currentYm = currentYm,
                canResetToFirstSaid = canResetToFirstSaid,
                onResetToFirstSaid = onResetToFirstSaid,
                onDismiss = onDismiss,
                onConfirm = onConfirm,
            )
        }
    }
}

// Picking the current year keeps the displayed month from going past today's month.
private fun onYearPicked(
    yr: Int, today: LocalDate,
    displayedMonth: MutableState<YearMonth>, pickingYear: MutableState<Boolean>,
) {
    // Example: browsing month 9 of an earlier year when today falls in month 3, picking this year
    // shows month 3 instead of 9. Any other year keeps the browsed month. The selected date is not
    // changed, and the year grid closes either way.
    val m = if (yr == today.year && displayedMonth.value.monthValue > today.monthValue) {
        today.monthValue
    } else {
        displayedMonth.value.monthValue
    }
    displayedMonth.value = YearMonth.of(yr, m)
    pickingYear.value = false
}

private fun onConfirmSelected(onConfirm: (LocalDate) -> Unit, selected: MutableState<LocalDate>) {
    onConfirm(selected.value)
}

@Composable
private fun MonthNavButton(icon: ImageVector, enabled: Boolean, label: String, onClick: () -> Unit) {
    val p = LocalGlassPalette.current
    // A disabled button drops the clickable modifier entirely, so it has no ripple or click
    // semantics, and its icon fades to 0.25 alpha.
    Box(
        modifier = Modifier
            .size(30.dp)
            .clip(CircleShape)
            .background(p.content.copy(alpha = if (p.dark) 0.08f else 0.05f))
            .then(if (enabled) Modifier.clickable(enabled = true, onClickLabel = label, onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon,
            contentDescription = label,
            tint = p.content.copy(alpha = if (enabled) 0.90f else 0.25f),
            modifier = Modifier.size(18.dp),
        )
    }
}

@Composable
private fun NameDialog(title: String, initial: String, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // The text state has no key, so it starts from initial when the dialog appears and ignores
    // later changes to initial while the dialog is open.
    var text by remember { mutableStateOf(initial) }
    // Save trims the text at click time. An edit that would make it longer than 24 characters is
    // dropped whole, so a long paste leaves the field unchanged rather than truncated.
    GlassAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        confirmButton = { TextButton(onClick = remember(onSave) { { onSave(text.trim()) } }) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        text = {
            GlassTextField(
                text,
                remember { { v: String -> if (v.length <= 24) text = v } },
                Modifier.fillMaxWidth(),
                placeholder = { Text("Name") },
                singleLine = true,
            )
        },
    )
}

// ── Per-AI + “Me” avatars ───────────────────────────────────────────────────

private suspend fun setAvatar(c: AppContainer, req: AvatarRequest, fileName: String?) {
    // Routes the file to one of three stores: the companion's own picture, the global default user
    // picture (given the one it replaces), or the user picture for this companion only, identified
    // by id, creation time and current file. Resets reach the same calls with a null file name.
    when (req.who) {
        Who.Ai -> c.companions.setAvatar(req.taId, fileName, null, req.taCreatedAt)
        Who.Me -> c.companions.setDefaultUserAvatar(req.avatar, fileName)
        Who.MeForTa -> c.companions.setUserAvatar(
            UserAvatars.Target(req.taId, req.taCreatedAt, req.avatar),
            fileName,
        )
    }
}

@Composable
private fun Modifier.appleIridescentPillBorder(active: Boolean): Modifier {
    // The sweep runs for as long as the modifier is composed, whether or not the row is expanded.
    // active only moves the intensity, animated over 260 ms between 0.42 and 0.68.
    val transition = rememberInfiniteTransition(label = "appleIridescentSweep")

    // Continuous full-turn sweep of the gradient.
    val sweepAngle = transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 6_800, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "sweepAngle"
    )

    val intensity = animateFloatAsState(
        targetValue = if (active) 0.68f else 0.42f,
        animationSpec = tween(durationMillis = 260),
        label = "iridescentIntensity"
    )

    // Colors are cached once; the last stop repeats the first so the sweep wraps seamlessly.
    val colors = remember {
        // With a null positions array, SweepGradient spaces these seven stops evenly around the
        // full circle.
        intArrayOf(
            0xCC8ED8FA.toInt(),
            0xCC82ADFF.toInt(),
            0xCCB698FF.toInt(),
            0xCCD990F7.toInt(),
            0xCCF78FB8.toInt(),
            0xCCFAB88A.toInt(),
            0xCC8ED8FA.toInt()
        )
    }

    // The cache holds native objects that are mutated on every frame, so it is remembered once for
    // this modifier's place in composition.
    val cache = remember { IridescentBorderCache() }
    // The keys are the State objects, not their values, so the draw function is built once.
    // Reading sweepAngle.value and intensity.value inside it invalidates only drawing, so each
    // animation frame redraws without recomposing.
    val drawBorder = remember(cache, colors, sweepAngle, intensity) {
        fun(drawScope: ContentDrawScope) {
            with(drawScope) {
                val w = size.width
                val h = size.height
                // A zero-size node draws its content without a border, which also avoids building
                // a gradient for an empty box.
                if (w <= 0f || h <= 0f) {
                    drawContent()
                    return@with
                }

                val cx = w * 0.5f
                val cy = h * 0.5f
                var shader = cache.shader
                // The gradient is rebuilt only when the pill's size changes, since its centre
                // depends on width and height.
                if (shader == null || cache.width != w || cache.height != h) {
                    // Allocate only once for a given pill size. The moving rainbow is done
                    // with a Matrix.setRotate on the same SweepGradient.
                    shader = SweepGradient(cx, cy, colors, null)
                    cache.width = w
                    cache.height = h
                    cache.shader = shader
                }
                // Rotation is applied through the local matrix around the centre. At 3,400 ms into
                // the 6,800 ms cycle, the angle is 180°.
                cache.matrix.setRotate(sweepAngle.value, cx, cy)
                shader.setLocalMatrix(cache.matrix)

                val blurPx = 5.5.dp.toPx()
                var halo = cache.maskFilter
                // The blur filter depends only on pixel density, so it is rebuilt only when 5.5 dp
                // converts to a different pixel count.
                if (halo == null || cache.blurPx != blurPx) {
                    halo = BlurMaskFilter(blurPx, BlurMaskFilter.Blur.NORMAL)
                    cache.blurPx = blurPx
                    cache.maskFilter = halo
                }

                // A corner radius of half the height gives the pill fully rounded ends.
                val radius = h * 0.5f
                val bloomOutset = 0.5.dp.toPx()
                cache.haloPaint.shader = shader
                // The halo is stroked half a dp outside the bounds and blurred, so it spills
                // around the pill. Active: the stroke is 3.5 × (0.90 + 0.68 × 0.25) = 3.745 dp and
                // alpha is 0.68 × 155 ≈ 105. Inactive: about 3.52 dp and alpha 65.
                cache.haloPaint.strokeWidth = 3.5.dp.toPx() *
                    (0.90f + intensity.value * 0.25f)
                cache.haloPaint.alpha = (intensity.value * 155f).toInt().coerceIn(0, 255)
                cache.haloPaint.maskFilter = halo
                drawIntoCanvas { canvas ->
                    canvas.nativeCanvas.drawRoundRect(
                        -bloomOutset,
                        -bloomOutset,
                        w + bloomOutset,
                        h + bloomOutset,
                        radius + bloomOutset,
                        radius + bloomOutset,
                        cache.haloPaint
                    )
                }

                // Draw the actual control over the blurred halo, then the rim on top.
                drawContent()

                // Active, the rim is 1.6 × (0.90 + 0.68 × 0.20) ≈ 1.66 dp wide at alpha 156;
                // inactive, about 1.57 dp at alpha 96. Insetting by half the stroke keeps the
                // whole rim inside the bounds, and the radius shrinks by the same amount, floored
                // at 0.
                val strokeWidth = 1.6.dp.toPx() * (0.90f + intensity.value * 0.20f)
                val inset = strokeWidth * 0.5f
                cache.rimPaint.shader = shader
                cache.rimPaint.strokeWidth = strokeWidth
                cache.rimPaint.alpha = (intensity.value * 230f).toInt().coerceIn(0, 255)
                drawIntoCanvas { canvas ->
                    canvas.nativeCanvas.drawRoundRect(
                        inset,
                        inset,
                        w - inset,
                        h - inset,
                        (radius - inset).coerceAtLeast(0f),
                        (radius - inset).coerceAtLeast(0f),
                        cache.rimPaint
                    )
                }
            }
        }
    }

    // drawWithContent hands its scope to the remembered function, which decides that the content
    // is drawn between the halo and the rim.
    return this.drawWithContent(drawBorder)
}


/** Writes the computed day number back onto the companion's DB row. */
private suspend fun updateCompanionDay(container: AppContainer, entity: CompanionEntity, day: Long) {
    // day is the epoch day from onDatePicked. It is stored as knownSince through the container's
    // update-by-id, which the page then reads back as since.
    container.companions.update(entity.id) { it.copy(knownSince = day) }
}

/** Whose avatar a pick is for, with the TA row it was taken from and the avatar it replaces. */
data class AvatarRequest(val who: Who, val taId: Long, val taCreatedAt: Long, val avatar: String?)

/**
 * ChronoUnit.DAYS.between counts whole days. A since date of yesterday gives 1 + 1 = 2, and a
 * since date after today gives 0 or less.
 */
object Home {
    /** 认识的第几天：the start day itself is day 1. */
    fun dayNumber(since: LocalDate, today: LocalDate): Int =
        (java.time.temporal.ChronoUnit.DAYS.between(since, today) + 1).toInt()
}

/** Shows the picked picture cut to its centre square; 使用 hands the square (at most 512 px) on. */
@Composable
private fun AvatarCropDialog(uri: Uri, onDismiss: () -> Unit, onCrop: (Bitmap) -> Unit) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val palette = LocalGlassPalette.current
    // produceState restarts for each Uri and decodes on the IO dispatcher. A failed open or decode
    // leaves square null, so the dialog keeps showing the loading text and the use button stays
    // disabled.
    val square by androidx.compose.runtime.produceState<Bitmap?>(null, uri) {
        value = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            runCatching {
                context.contentResolver.openInputStream(uri)?.use { android.graphics.BitmapFactory.decodeStream(it) }
            }.getOrNull()?.let { full ->
                val side = minOf(full.width, full.height)
                val cut = Bitmap.createBitmap(full, (full.width - side) / 2, (full.height - side) / 2, side, side)
                if (side > 512) Bitmap.createScaledBitmap(cut, 512, 512, true) else cut
            }
        }
    }
    // Nothing is saved here: the use button hands the already cropped bitmap to onCrop, and cancel
    // only dismisses.
    GlassAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("裁剪头像") },
        text = {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                square?.let {
                    androidx.compose.foundation.Image(
                        it.asImageBitmap(), null,
                        Modifier.size(200.dp).clip(CircleShape).border(2.dp, palette.accent, CircleShape),
                    )
                } ?: Text("正在读取图片…", color = palette.contentSecondary)
            }
        },
        confirmButton = { GlassDialogPill("使用", { square?.let(onCrop) }, enabled = square != null, compact = true) },
        dismissButton = { GlassDialogPill("取消", onDismiss, compact = true) },
    )
}

/** 主页 tab: the top bar over [HomeTabPage], with the page's states and the avatar picker. */
@Composable
fun HomeTab(
    bottomInset: Dp,
    onOpenSettings: () -> Unit,
    onOpenLetters: () -> Unit,
    onOpenMemory: () -> Unit,
    onOpenFavorites: () -> Unit,
) {
    val c = appContainer()
    val palette = LocalGlassPalette.current
    val scope = rememberCoroutineScope()
    val pageScroll = rememberScrollState()
    // today is fixed when the tab first composes. It feeds the date picker and the token usage
    // card.
    val today = remember { Dates.today() }
    // ensure runs once each time the tab enters composition.
    LaunchedEffect(Unit) { c.companions.ensure() }
    val settingsState = c.settings.settings.collectAsStateWithLifecycle(null)
    // The flows are remembered, so the same flow is collected across recompositions. Collection
    // pauses while the lifecycle is below started.
    val companionsState = remember { c.companions.all }.collectAsStateWithLifecycle(emptyList())
    val currentState = remember { c.companions.current }.collectAsStateWithLifecycle(null)
    // Until a current companion exists, taId is 0 and the per-companion queries run for id 0.
    // Every query below is keyed on taId, so switching companion subscribes to new flows.
    val taId = currentState.value?.id ?: 0L
    val firstSaidState = remember(taId) { c.db.messages().observeFirstSaid(taId) }.collectAsStateWithLifecycle(null)
    val saidState = remember(taId) { c.db.messages().observeSaid(taId) }.collectAsStateWithLifecycle(0)
    val usageRowsState = remember(taId) { c.db.messages().observeUsage(taId) }.collectAsStateWithLifecycle(emptyList())
    val lettersState = remember(taId) { c.db.letters().observeFor(taId) }.collectAsStateWithLifecycle(emptyList())
    val rememberedState = remember(taId) { c.db.memories().observeFor(taId) }.collectAsStateWithLifecycle(emptyList())
    // Favorites are fetched once per taId rather than observed, so the count changes only when the
    // companion changes or the tab is composed again.
    val favoriteEntriesState = androidx.compose.runtime.produceState(emptyList<FavoriteEntity>(), taId) {
        value = c.db.favorites().forCompanion(taId)
    }
    // now starts at the time the tab composed and then ticks every 60 seconds, which is what
    // refreshes the mailbox counts.
    val nowState = androidx.compose.runtime.produceState(System.currentTimeMillis()) {
        while (true) {
            kotlinx.coroutines.delay(60_000)
            value = System.currentTimeMillis()
        }
    }
    // Expansion survives configuration changes through rememberSaveable. The dialog states below
    // use plain remember and close when the screen is recreated.
    val taRowExpandedState = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf(false) }
    // Progress animates with the default spring toward 1 or 0 and drives both the switcher's
    // height and its visibility.
    val taRowProgressState = androidx.compose.animation.core.animateFloatAsState(
        if (taRowExpandedState.value) 1f else 0f, label = "taRowProgress",
    )
    // derivedStateOf means readers recompose only when the visibility boolean flips, not on every
    // progress frame.
    val showTaRowState = remember { androidx.compose.runtime.derivedStateOf { isTaRowVisible(taRowProgressState, taRowExpandedState) } }
    val collapseOnScroll = remember { CollapseOnScrollConnection(taRowExpandedState) }
    val confirmingDeleteTaState = remember { mutableStateOf<CompanionEntity?>(null) }
    val menuForState = remember { mutableStateOf<Who?>(null) }
    val namingState = remember { mutableStateOf<Who?>(null) }
    val pickingForState = remember { mutableStateOf<AvatarRequest?>(null) }
    val datingState = remember { mutableStateOf(false) }
    val avatarProblemState = remember { mutableStateOf<String?>(null) }
    val croppingState = remember { mutableStateOf<Pair<AvatarRequest, Uri>?>(null) }
    // The result is matched to its request by reading and then clearing the pending request. Only
    // a non-null Uri with a pending request moves on to the crop dialog.
    val picker = androidx.activity.compose.rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        val request = readPickingFor(pickingForState)
        pickingForState.value = null
        // A cancelled pick (null) leaves everything as it was.
        if (uri != null && request != null) setCropping(croppingState, request to uri)
    }
    // statusTop feeds the page's top padding and fade, so content starts below both the status bar
    // and the top bar.
    val statusTop = androidx.compose.foundation.layout.WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // GlassPage supplies the backdrop the top bar blurs. HomeTabPage takes all its state
    // positionally, so this argument order must match its parameter list exactly.
    GlassPage(topBar = { page -> homeTabGlassPage(pageScroll, scope, taRowExpandedState, onOpenSettings, page) }) {
        HomeTabPage(
            statusTop, bottomInset, collapseOnScroll, pageScroll, today, c, settingsState, currentState, firstSaidState,
            taRowProgressState, showTaRowState, scope, onOpenSettings, companionsState, taRowExpandedState,
            confirmingDeleteTaState, palette, picker, menuForState, namingState, pickingForState, datingState, saidState,
            lettersState, nowState, onOpenLetters, onOpenMemory, onOpenFavorites, rememberedState, favoriteEntriesState,
            usageRowsState, avatarProblemState, croppingState,
        )
    }
}

/**
 * Cached [BlurMaskFilter], [SweepGradient] shader, rotation [matrix] and paints for one bezel
 * size, keyed on width, height and blur radius.
 *
 * Two stroke paints live here: one for the halo and one for the rim.
 */
private class IridescentBorderCache {
    /**
     * -1 never equals a real size or blur radius, so the first draw always builds the shader and
     * the mask filter.
     */
    var width: Float = -1f
    var height: Float = -1f
    var blurPx: Float = -1f
    var maskFilter: BlurMaskFilter? = null
    var shader: SweepGradient? = null
    val matrix: Matrix = Matrix()
    /**
     * Both paints stroke rather than fill, so each drawRoundRect draws only an outline. Their
     * shader, width, alpha and mask filter are set again on every frame.
     */
    val haloPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    val rimPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
}

/**
 * 保存裁剪好的头像并绑给 [request] 指定的一方。
 *
 * 失败时弃掉已存下的图，并把问题写进 [avatarProblem]。
 */
suspend fun saveAvatar(
    container: AppContainer,
    bitmap: Bitmap,
    request: AvatarRequest,
    avatarProblem: MutableState<String?>,
) {
    // file starts as null, so a failure inside images.save passes null to discardAvatar. A failure
    // in setAvatar passes the name of the file that was already written.
    var file: String? = null
    try {
        file = container.images.save(bitmap, "avatar-")
        setAvatar(container, request, file)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        container.companions.discardAvatar(file)
        // The exception's own message is shown when it has one; otherwise a fixed fallback asks
        // the user to pick again.
        avatarProblem.value = e.message ?: "头像没能保存，请重新选择"
    }
}
