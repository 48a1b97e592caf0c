/*
 * Shows a translation area under one chat message and a dialog for requesting a translation of it.
 * rememberTranslationUi builds a TranslationUi only when a source stamp exists, and its shared
 * open flag lets other code open the dialog that MessageTranslation draws. MessageTranslation
 * merges the stored translations observed for the key with the live per-key status map, and it
 * keeps only entries whose sourceStamp equals ui.stamp. Confirming the dialog calls request with
 * the chosen language, and the stop link calls cancel for the same key.
 */
package com.ixlavio.cleos.ui.chat

import android.content.ClipData
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixlavio.cleos.data.MessageTranslationRules
import com.ixlavio.cleos.data.TranslationKey
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.GlassAlertDialog
import com.ixlavio.cleos.ui.common.appContainer
import kotlinx.coroutines.launch

@Composable
internal fun rememberTranslationUi(key: TranslationKey, stamp: String?): TranslationUi? {
    // The flag is re-created as false whenever key or stamp changes, so a dialog left open does
    // not carry over to a new stamp.
    val open = remember(key, stamp) { mutableStateOf(false) }
    return remember(key, stamp) {
        // A null stamp yields null, which makes MessageTranslation draw nothing.
        if (stamp == null) null else TranslationUi(key, stamp, open)
    }
}

@Composable
internal fun MessageTranslation(ui: TranslationUi?) {
    // With no TranslationUi, nothing is drawn and no observation starts.
    ui ?: return
    val c = appContainer()
    val p = LocalGlassPalette.current
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    // The flow is remembered per key so recomposition does not subscribe again; it reads as empty
    // until its first emission.
    val stored by remember(ui.key) { c.translations.observe(ui.key) }
        .collectAsStateWithLifecycle(emptyList())
    val statuses by c.translations.states.collectAsStateWithLifecycle()
    // A busy flag or error recorded for a different stamp is ignored.
    val status = statuses[ui.key]?.takeIf { it.sourceStamp == ui.stamp }
    // This is the language being displayed. It is saveable, keyed on group, id and stamp, so it
    // survives recreation but resets for a new stamp.
    var language by rememberSaveable(ui.key.group, ui.key.id, ui.stamp) { mutableStateOf("zh-CN") }
    var shown by rememberSaveable(ui.key.group, ui.key.id, ui.stamp) { mutableStateOf(true) }
    // This is the dialog's pending selection. It is keyed only on key and is not saveable, so it
    // changes only when pick runs or the user taps a language.
    var choice by remember(ui.key) { mutableStateOf("zh-CN") }
    // This flag makes the effect below adopt a stored language at most once per stamp, and
    // confirming sets it so an explicit pick is never overwritten.
    var applied by rememberSaveable(ui.key.group, ui.key.id, ui.stamp) { mutableStateOf(false) }
    // Once per message, show the language of an already saved translation.
    LaunchedEffect(stored, ui.stamp) {
        // The effect is skipped while a request is busy. If entries for "en" and then "ja" share
        // the stamp, firstOrNull adopts "en".
        if (!applied && status?.busy != true) {
            stored.firstOrNull { it.sourceStamp == ui.stamp }?.let {
                language = it.language
                choice = it.language
                applied = true
            }
        }
    }
    // Both stamp and language must match. For example, with language "ja" and only an "en" entry
    // stored, current is null and the area stays hidden unless a request is busy or has failed.
    val current = stored.firstOrNull { it.sourceStamp == ui.stamp && it.language == language }
    // This controls the action menu and is not saved.
    var inline by remember(ui.key, ui.stamp) { mutableStateOf(false) }
    // A blank error string counts as no failure.
    val failure = status?.error?.takeIf { it.isNotBlank() }
    val stop = { c.translations.cancel(ui.key) }
    // The dialog opens preselected on the language now shown.
    val pick = { choice = language; ui.open.value = true }
    // The area is composed only while a request is busy, after a failure, or once a matching
    // translation exists.
    if (status?.busy == true || failure != null || current != null) {
        Box(
            modifier = Modifier
                .widthIn(max = bubbleMaxWidth())
                .padding(start = 8.dp, top = 4.dp, end = 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The translated text shows only while expanded, and tapping or long pressing it
                // opens the action menu.
                if (current != null && shown) Text(
                    current.text,
                    modifier = Modifier.combinedClickable(
                        onClick = { inline = true },
                        onLongClickLabel = "译文操作",
                        onLongClick = { inline = true },
                    ),
                    color = p.content,
                    fontSize = 14.sp,
                    lineHeight = 22.sp,
                )
                // This line stays visible even when collapsed, so the translation can always be
                // expanded again.
                if (current != null) Text(
                    if (shown) "译文 · ${MessageTranslationRules.languages[language]}  收起"
                    else "展开译文 · ${MessageTranslationRules.languages[language]}",
                    modifier = Modifier
                        .combinedClickable(
                            onClick = { shown = !shown },
                            onClickLabel = if (shown) "收起译文" else "展开译文",
                            onLongClick = { inline = true },
                            onLongClickLabel = "译文操作",
                        )
                        .padding(vertical = 2.dp),
                    color = p.contentSecondary,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                )
                if (status?.busy == true) Text(
                    "正在翻译…  停止",
                    modifier = Modifier
                        .combinedClickable(
                            onClick = stop,
                            onClickLabel = "停止翻译",
                            onLongClick = stop,
                        )
                        .padding(vertical = 2.dp),
                    color = p.contentSecondary,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                )
                // Retry opens the dialog instead of requesting directly, so the user can confirm
                // or change the language.
                if (failure != null) {
                    Text(
                        failure,
                        color = p.error,
                        fontSize = 12.sp,
                        lineHeight = 19.sp,
                    )
                    Text(
                        "重试翻译",
                        modifier = Modifier
                            .combinedClickable(onClick = pick, onLongClick = pick)
                            .padding(vertical = 2.dp),
                        color = p.contentSecondary,
                        fontSize = 11.sp,
                        lineHeight = 16.sp,
                    )
                }
            }
            // The menu has entries only when a translation exists, and the other-language entry is
            // dropped while a request is busy.
            MessageActionMenu(
                inline,
                { inline = false },
                buildList {
                    if (current != null) {
                        add(
                            MessageMenuAction("复制译文") {
                                // setClipEntry suspends, so it runs in the composition's coroutine
                                // scope.
                                scope.launch {
                                    clipboard.setClipEntry(
                                        ClipEntry(ClipData.newPlainText("translation", current.text)),
                                    )
                                }
                            },
                        )
                        add(MessageMenuAction(if (shown) "收起译文" else "展开译文") { shown = !shown })
                        if (status?.busy != true) add(MessageMenuAction("其他语言", pick))
                    }
                },
                null,
                {},
            )
        }
    }
    // The shared open flag drives the dialog, so any holder of this TranslationUi can show it.
    if (ui.open.value) GlassAlertDialog(
        onDismissRequest = { ui.open.value = false },
        confirmButton = {
            TextButton(
                onClick = {
                    language = choice; applied = true; shown = true; ui.open.value = false
                    c.translations.request(ui.key, ui.stamp, language)
                },
                enabled = status?.busy != true,
            ) { Text("翻译") }
        },
        dismissButton = { TextButton(onClick = { ui.open.value = false }) { Text("取消") } },
        title = { Text("翻译这条消息？") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    "只把这条消息的文字发给对应 TA 当前配置的模型，可能产生接口用量。不会发送其他聊天、图片或声音。译文只在本机显示，不加入 TA 的上下文或记忆。",
                    fontSize = 12.sp,
                    lineHeight = 19.sp,
                )
                // Options follow the iteration order of the languages map, and tapping one only
                // changes choice, since the request is sent on confirm.
                MessageTranslationRules.languages.forEach { (tag, label) ->
                    TextButton(
                        onClick = { choice = tag },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            (if (choice == tag) "✓ " else "") + label,
                            fontWeight = if (choice == tag) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
                Text(
                    "同一条消息、同一语言已有译文时直接显示，不重复请求。译文是本地缓存，不随备份迁移。",
                    fontSize = 11.sp,
                    lineHeight = 17.sp,
                )
            }
        },
    )
}
