/*
 * Shows one letter by id. LetterScreen reads the row once and routes it to the instant-letter
 * dialog, a not-found dialog, or LegacyLetterScreen. LegacyLetterScreen draws from a
 * LetterViewModel keyed by id (letter, text, editable, loaded, companionId) and writes back
 * through text edits, send and delete. Sending and deleting each set a confirmation flag first,
 * and only the dialog's confirm button calls the view model, handing it onBack. Pill is the chip
 * used for the reply-timing choices.
 */
package com.ixlavio.cleos.ui.letters

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.ixlavio.cleos.ai.LetterTiming
import com.ixlavio.cleos.ai.ReplyWhen
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.db.LetterEntity
import com.ixlavio.cleos.glass.GlassIconButton
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.Dates
import com.ixlavio.cleos.ui.common.GlassAlertDialog
import com.ixlavio.cleos.ui.common.GlassChip
import com.ixlavio.cleos.ui.common.GlassPage
import com.ixlavio.cleos.ui.common.GlassTopBar
import com.ixlavio.cleos.ui.common.appContainer
import com.ixlavio.cleos.ui.common.topBarHeight
import java.time.ZoneId

/**
 * 一封信的页面：已存在的即刻定制信（[LetterEntity.sourceType] 为 "instant"）交给
 * [InstantLetterDialog]，其余走 [LegacyLetterScreen]。
 */
@Composable
fun LetterScreen(id: Long, onBack: () -> Unit) {
    val container = appContainer()
    // Only positive ids are looked up here; an id of zero or below skips the lookup and reaches
    // LegacyLetterScreen directly.
    if (id > 0L) {
        // 先把这封信读出来，看它的来头再决定走哪套页面。
        val meta by produceState<Pair<Boolean, LetterEntity?>>(false to null, id) {
            value = true to container.db.letters().get(id)
        }
        // Drawing nothing until the query finishes keeps an instant letter from briefly showing
        // the legacy page.
        if (!meta.first) return
        val letter = meta.second
        // A missing row shows a one-button dialog; both dismissing it and tapping the button call
        // onBack.
        if (letter == null) {
            GlassAlertDialog(
                onDismissRequest = onBack,
                confirmButton = { TextButton(onClick = onBack) { Text("好") } },
                title = { Text("找不到这封信。") },
            )
            return
        }
        // Only the exact string "instant" takes this route; any other sourceType, including null,
        // falls through to LegacyLetterScreen.
        if (letter.sourceType == "instant") {
            InstantLetterDialog(companionId = letter.companionId, letterId = id, onDismiss = onBack)
            return
        }
    }
    LegacyLetterScreen(id = id, onBack = onBack)
}

/** 非即刻定制信的阅读/撰写页：草稿可改、可寄出，其余的信可删除。 */
@Composable
private fun LegacyLetterScreen(id: Long, onBack: () -> Unit) {
    val container = appContainer()
    // The key gives each letter id its own view model instance, so opening another letter never
    // reuses this one's state; the factory hands it the container and id.
    val vm = viewModel<LetterViewModel>(
        key = "letter-$id",
        factory = viewModelFactory { initializer { LetterViewModel(container, id) } },
    )
    val glass = LocalGlassPalette.current

    // 阅读落款 / 确认里都叫得出的名字；这里只需要它的名字。
    val companions by remember { container.companions.all }.collectAsStateWithLifecycle(emptyList())
    val companion = companions.firstOrNull { it.id == vm.companionId }
    // Falls back to "TA" while the list has not emitted, when no companion matches, or when the
    // name is blank after trimming, e.g. "  " becomes "TA".
    val name = companion?.name?.trim()?.takeIf { it.isNotEmpty() } ?: "TA"

    val density = LocalDensity.current
    val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val navBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val imeBottom = with(density) { WindowInsets.ime.getBottom(this).toDp() }
    // Takes the larger of the nav-bar and keyboard insets, so the card clears the keyboard when it
    // is open: nav 24dp, ime 300dp gives 300dp, plus 16dp padding below.
    val bottomClear = maxOf(navBottom, imeBottom)
    val bodyStyle = TextStyle(color = glass.content, fontSize = 17.sp, fontFamily = FontFamily.Serif, lineHeight = 29.sp)

    var confirmSend by remember { mutableStateOf(false) }
    // Until the settings flow emits, a default AppSettings() stands in, so its letterReply is what
    // an early confirm dialog starts from.
    val settings by container.settings.settings.collectAsStateWithLifecycle(initialValue = AppSettings())
    // 删除前先确认一次。
    var confirmDelete by remember { mutableStateOf(false) }
    val letter = vm.letter
    // True only for author exactly "ai"; a null letter gives false, so its title reads as your
    // own.
    val fromTa = letter?.author == "ai"

    GlassPage(
        topBar = { page ->
            val title = when {
                // Order matters: an editable letter is always titled as one you are writing, even
                // if fromTa would also hold.
                vm.editable -> "写给$name"
                fromTa -> "${name}写来的"
                else -> "你寄出的"
            }
            val subtitle: String? = when {
                // Blank until loaded; after that drafts show a note, others the delivery time, or
                // the creation time when deliverAt is null.
                !vm.loaded -> null
                vm.editable -> "草稿会自动存着"
                letter != null -> Dates.chatStamp(letter.deliverAt ?: letter.createdAt)
                else -> null
            }
            GlassTopBar(
                title = title,
                backdrop = page,
                subtitle = subtitle,
                leading = { GlassIconButton(Icons.AutoMirrored.Rounded.ArrowBack, "返回", onBack, backdrop = page) },
                trailing = {
                    if (vm.editable) {
                        // Whitespace-only text does nothing, so the send dialog opens only for a
                        // draft with real content.
                        GlassIconButton(Icons.AutoMirrored.Rounded.Send, "寄出", { if (vm.text.isNotBlank()) confirmSend = true }, backdrop = page)
                    } else {
                        GlassIconButton(Icons.Rounded.DeleteOutline, "删除", { confirmDelete = true }, backdrop = page)
                    }
                },
            )
        },
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .padding(start = 14.dp, top = topInset + topBarHeight + 8.dp, end = 14.dp, bottom = bottomClear + 16.dp),
        ) {
            GlassSurface(Modifier.fillMaxSize(), shape = GlassShape.Rounded(28.dp)) {
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 22.dp, vertical = 22.dp),
                ) {
                    if (vm.editable) {
                        // Each keystroke is written straight into vm.text; the view model owns
                        // what happens to the draft after that.
                        BasicTextField(
                            value = vm.text,
                            onValueChange = { vm.text = it },
                            textStyle = bodyStyle,
                            cursorBrush = SolidColor(glass.accentContent),
                            modifier = Modifier.fillMaxWidth(),
                            decorationBox = { inner ->
                                Box(contentAlignment = Alignment.TopStart) {
                                    // The placeholder is drawn only while the text is empty and
                                    // sits under the inner field in the same top-start Box, so the
                                    // cursor shows over it.
                                    if (vm.text.isEmpty()) {
                                        Text("写给${name}……", style = bodyStyle.copy(color = glass.contentSecondary.copy(alpha = .45f)))
                                    }
                                    inner()
                                }
                            },
                        )
                    } else if (letter != null) {
                        // When the page is not editable and the letter is null, the card stays
                        // empty.
                        Text(letter.content, style = bodyStyle)
                        Spacer(Modifier.height(28.dp))
                        // listOfNotNull drops the null name, so your own letters get only the
                        // right-aligned date line while letters from them get name then date.
                        listOfNotNull(
                            // 他写的信署名是他；你自己写的只落日期——抬头那行说它「寄出的」。
                            if (fromTa) name else null,
                            Dates.full(Dates.dateOf(letter.deliverAt ?: letter.createdAt)),
                        ).forEach { part ->
                            Text(
                                part,
                                style = bodyStyle.copy(color = glass.contentSecondary, fontSize = 15.sp),
                                textAlign = TextAlign.End,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog is shown while the flag is set and removed as soon as any of its buttons clears
    // it.
    if (confirmSend) {
        // 档位默认取设置里的回信时长。
        var reply by remember { mutableStateOf(settings.letterReply) }
        // Confirm clears the flag before vm.send(reply, onBack), so the dialog is gone at once;
        // dismissing or "再改改" only clears it and leaves the draft as it is.
        GlassAlertDialog(
            onDismissRequest = { confirmSend = false },
            title = { Text("寄给$name？") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("寄出后就改不了了。回信什么时候到？")
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Options are laid out two per row; with an odd count the last row holds
                        // one pill, which weight(1f) stretches across the row, e.g. 5 entries give
                        // rows of 2, 2 and 1.
                        ReplyWhen.entries.chunked(2).forEach { row ->
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                row.forEach { option ->
                                    Pill(option.label, reply == option, Modifier.weight(1f)) { reply = option }
                                }
                            }
                        }
                    }
                    // 说明所选档位下回信何时到。
                    Text(
                        LetterTiming.describe(reply, System.currentTimeMillis(), ZoneId.systemDefault()),
                        fontSize = 13.sp,
                        lineHeight = 19.sp,
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = { confirmSend = false; vm.send(reply, onBack) }) { Text("寄出") }
            },
            dismissButton = {
                TextButton(onClick = { confirmSend = false }) { Text("再改改") }
            },
        )
    }

    if (confirmDelete) {
        // Same pattern as sending: confirm clears the flag, then vm.delete(onBack); "留着" or
        // dismissing only closes the dialog.
        GlassAlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("删除这封信？") },
            text = { Text("这封信会整封没掉。") },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; vm.delete(onBack) }) {
                    Text("删除", color = glass.error)
                }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("留着") } },
        )
    }
}

/** 回信时长的选项按钮。 */
@Composable
private fun Pill(text: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Forwards every argument to GlassChip unchanged; selection state lives in the caller's reply
    // variable.
    GlassChip(text = text, selected = selected, onClick = onClick, modifier = modifier)
}
