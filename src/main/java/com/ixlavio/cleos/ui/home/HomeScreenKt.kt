package com.ixlavio.cleos.ui.home

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BookmarkBorder
import androidx.compose.material.icons.rounded.MailOutline
import androidx.compose.material.icons.rounded.MarkEmailUnread
import androidx.compose.material.icons.rounded.Psychology
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.InteractiveCard
import com.ixlavio.cleos.data.TaPhoneProfiles
import com.ixlavio.cleos.data.UserAvatars
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.LetterEntity
import com.ixlavio.cleos.data.db.MessageUsageRow
import com.ixlavio.cleos.glass.GlassPalette
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.ui.chat.InteractiveCardBubble
import com.ixlavio.cleos.ui.common.Dates
import com.ixlavio.cleos.ui.common.GlassAlertDialog
import com.ixlavio.cleos.ui.common.GlassDialogPill
import com.ixlavio.cleos.ui.common.avatarLetter
import com.ixlavio.cleos.ui.common.fadeUnderTopBar
import com.ixlavio.cleos.ui.common.tabBarScroll
import com.ixlavio.cleos.ui.common.topBarHeight
import com.ixlavio.cleos.ui.letters.Mailbox
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    pickingForState: MutableState<Who?>,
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

    // Nothing is composed, dialogs included, until both the settings and the current TA are
    // available.
    val s = settings ?: return
    val ta = current ?: return
    // Blank or whitespace-only names fall back to a default, so headers and dialogs never show an
    // empty name.
    val me = s.userName.trim().ifEmpty { DEFAULT_USER }
    val ai = ta.name.trim().ifEmpty { "TA" }
    // 享年：优先用用户设的认识日期，否则退回"第一次聊天"那天
    val since = ta.knownSince?.let { LocalDate.ofEpochDay(it) } ?: firstSaid?.let { Dates.dateOf(it) }

    // nestedScroll sits before verticalScroll so collapseOnScroll receives the page's scroll
    // deltas. Padding comes after verticalScroll, so it belongs to the scrolled content. The first
    // item starts 8 dp below the top bar but can scroll up under it, where fadeUnderTopBar fades
    // it.
    Column(
        Modifier.fillMaxSize()
            .fadeUnderTopBar(top = statusTop + topBarHeight, bottom = bottomInset - 10.dp)
            .nestedScroll(collapseOnScroll)
            .tabBarScroll(pageScroll)
            .verticalScroll(pageScroll)
            .padding(start = 14.dp, top = statusTop + topBarHeight + 8.dp, end = 14.dp, bottom = bottomInset + 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Column(Modifier.fillMaxWidth()) {
            if (showTaRow) {
                // TA 切换行：可见高度与不透明度随展开进度变化，超出部分裁掉
                Box(
                    modifier = Modifier.fillMaxWidth().clipToBounds().layout { measurable, constraints ->
                        val placeable = measurable.measure(constraints)
                        // Clamping keeps the height between 0 and the row's measured height, even
                        // if the progress value leaves 0..1.
                        val progress = taRowProgressState.value.coerceIn(0f, 1f)
                        // Height follows the row's expand progress. For example, a 100 px row at
                        // progress 0.4 reports 40 px, and progress 0 reports 0, which collapses
                        // the slot entirely.
                        val visibleHeight = Math.round(placeable.height * progress).coerceIn(0, placeable.height)
                        layout(placeable.width, visibleHeight) {
                            // At zero height nothing is placed, so the fully collapsed row is
                            // neither drawn nor hit-tested.
                            if (visibleHeight > 0) {
                                // Placing the row at visibleHeight minus its full height keeps its
                                // bottom edge aligned with the slot's bottom. The row seems to
                                // slide down from above, and clipToBounds hides the part that sits
                                // above the top. At progress 0.4 on a 100 px row it sits at y =
                                // -60.
                                placeable.placeRelativeWithLayer(0, visibleHeight - placeable.height) {
                                    // Opacity stays at 0 until progress passes about 0.13 (0.15 /
                                    // 1.15), then reaches 1 exactly at progress 1. Progress 0.5
                                    // gives an alpha of 0.425.
                                    alpha = (progress * 1.15f - .15f).coerceIn(0f, 1f)
                                }
                            }
                        }
                    },
                ) {
                    Box(Modifier.fillMaxWidth().padding(bottom = 14.dp)) {
                        val tas = companions
                        TaRow(
                            companions = tas,
                            activeId = ta.id,
                            onOpen = { id -> scope.launch { openCompanion(c, id) } },
                            onSettings = { taRowExpanded = false; scope.launch { openCompanionSettings(c, onOpenSettings) } },
                            multi = tas.size > 1,
                            onDelete = { confirmingDeleteTa = ta },
                        )
                    }
                }
            }

            // — 头像 + 名字 + 认识日期 —
            GlassSurface(Modifier.fillMaxWidth(), shape = GlassShape.Rounded(28.dp), contentPadding = PaddingValues(horizontal = 18.dp, vertical = 24.dp)) {
                HomeHeroCard(s, ta, me, palette, ai, picker, menuForState, namingState, pickingForState, datingState, since, saidState)
            }
        }

        // Both counts use the same now value, so the unread number and the shown list agree.
        val unreadLetters = Mailbox.unread(letters, now)
        val showingLetters = Mailbox.shown(letters, now)

        // — 一排三个入口：信 / 记忆 / 收藏 —
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // With unread letters, the tile shows the unread count and is highlighted. Otherwise
            // it shows how many letters are shown.
            CompactNavTile(
                icon = if (unreadLetters > 0) Icons.Rounded.MarkEmailUnread else Icons.Rounded.MailOutline,
                label = "信",
                value = if (unreadLetters > 0) "${unreadLetters}未读" else "${showingLetters.size}",
                highlight = unreadLetters > 0,
                description = "打开信箱",
                onClick = onOpenLetters,
                modifier = Modifier.weight(1f),
            )
            CompactNavTile(
                icon = Icons.Rounded.Psychology,
                label = "记忆",
                value = "${remembered.size}",
                highlight = false,
                description = "打开记忆",
                onClick = onOpenMemory,
                modifier = Modifier.weight(1f),
            )
            CompactNavTile(
                icon = Icons.Rounded.BookmarkBorder,
                label = "收藏",
                value = "${favoriteEntries.size}",
                highlight = false,
                description = "打开收藏",
                onClick = onOpenFavorites,
                modifier = Modifier.weight(1f),
            )
        }

        // Token 用量
        TokenUsageCard(usageRows = usageRows, today = today, taName = ai)

        // — 置顶交互卡 —（来自当前 TA 的 taPhones profile）
        val profile = remember(s.taPhones, ta.id) { TaPhoneProfiles.forTa(s.taPhones, ta.id) }
        // The profile is rebuilt only when taPhones or the TA id change, so recompositions reuse
        // it.
        if (profile.pinnedCards.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                profile.pinnedCards.forEach { card ->
                    val ic = InteractiveCard(
                        id = card.id,
                        title = card.title,
                        html = card.html,
                        stateJson = card.stateJson,
                        heightDp = card.heightDp,
                    )
                    // Each pinned entry becomes one InteractiveCard. The same instance is passed
                    // to togglePinCard, so unpinning refers to exactly the card displayed.
                    InteractiveCardBubble(
                        card = ic,
                        loaded = true,
                        modifier = Modifier.fillMaxWidth(),
                        // 主页交互卡的状态不绑会话——用日常会话（convId=0）接住组件的写入
                        onStateChange = { json -> c.chat.updateInteractiveCardState(0L, ta.id, card.id, json) },
                        input = { given -> sendHomeCardInput(scope, c, ta, card, given) },
                        // 取下置顶
                        onUnpin = { c.chat.togglePinCard(ta.id, ic) },
                    )
                }
            }
        }
    }

    // — 点头像：弹出头像操作框 —
    menuFor?.let { who ->
        val avatar = if (who == Who.Me) UserAvatars.effective(s, ta) else ta.avatar
        // For the TA, a set emoji wins. Otherwise a letter is derived from the name, with "TA"
        // used when the name is empty.
        val emoji = if (who == Who.Me) avatarLetter(s.userName, DEFAULT_USER) else (ta.avatarEmoji ?: avatarLetter(ta.name, "TA"))
        // hasMirror checks the user avatar stored on this TA, while hasImage checks the avatar in
        // the global settings. The two are independent.
        val hasMirror = ta.userAvatar != null
        val hasImage = s.userAvatar != null
        // The TA counts as having a picture when either an image or an emoji is set.
        val hasTaImage = ta.avatar != null || ta.avatarEmoji != null
        GlassAvatarActionDialog(
            who = who,
            myName = me,
            taName = ai,
            avatar = avatar,
            emoji = emoji,
            hasMirror = hasMirror,
            hasImage = hasImage,
            hasTaImage = hasTaImage,
            onDismiss = { menuFor = null },
            onTakeMine = { pickMyAvatar(ta, s, menuForState, picker, pickingForState) },
            onDeleteMine = { deleteMyAvatar(ta, s, menuForState, c, avatarProblemState) },
            onTakeTa = { pickTaAvatar(ta, s, menuForState, picker, pickingForState) },
            onDeleteTa = { deleteTaAvatar(ta, s, menuForState, c, avatarProblemState) },
            onTakePair = { pickPairAvatar(ta, s, menuForState, picker, pickingForState) },
            onDeletePair = { deletePairAvatar(ta, s, menuForState, c, avatarProblemState) },
        )
    }

    // — 裁剪选中的头像图 —
    cropping?.let { (request, uri) ->
        AvatarCropDialog(
            uri = uri,
            onDismiss = { cropping = null },
            onCrop = { bm ->
                saveCroppedAvatar(c, croppingState, request, avatarProblemState, bm)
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
            name = if (who == Who.Me) s.userName else ta.name,
            onDismiss = { naming = null },
            onSave = { saveName(c, namingState, who, ta, it) },
        )
    }

    // — 改认识日期 —
    if (datePicking) {
        // Without a user date or a first-chat date, the picker opens on today.
        GlassDatePickerDialog(
            initialDate = since ?: today,
            today = today,
            hasCustomDate = ta.knownSince != null,
            onReset = { resetKnownSince(c, datingState, ta) },
            onDismiss = { datePicking = false },
            onSave = { saveKnownSince(c, datingState, ta, it) },
        )
    }

    // — 删除 TA 前的确认 —
    confirmingDeleteTa?.let { tobj ->
        val name = tobj.name.trim().ifEmpty { "这位 TA" }
        // Dismissing only clears the pending TA, and nothing is deleted. The name shown falls back
        // when the TA's name is blank.
        Dialog(onDismissRequest = { confirmingDeleteTa = null }) {
            GlassSurface(
                modifier = Modifier.width(308.dp),
                style = palette.card,
                shape = GlassShape.Rounded(26.dp),
                contentPadding = PaddingValues(22.dp),
            ) {
                DeleteTaDialogContent(name, palette, tobj, c, confirmingDeleteTaState, taRowExpandedState)
            }
        }
    }
}

/**
 * This is the fallback shown for the user's name and avatar letter when the name is blank.
 */
private const val DEFAULT_USER = "我"
