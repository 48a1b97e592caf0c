/*
 * Shows a full-screen dialog where the user browses installed envelope themes, picks one for the
 * current letter and manages the default theme, the automatic-choice switch and custom themes.
 * Settings arrive as a lifecycle-aware flow; every write goes through the local change helper,
 * which saves on a coroutine and sets a busy flag that disables controls and dismissal until the
 * save finishes. A nullable editing draft switches the dialog between the grid and ThemeEditor.
 * ThemeEditor reports its edits and combined colour validity back up through callbacks, and the
 * picker saves the draft into the custom list only when every check passes.
 */
package com.ixlavio.cleos.ui.letters

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.EnvelopeSnapshot
import com.ixlavio.cleos.data.EnvelopeThemes
import com.ixlavio.cleos.ui.common.GlassChip
import com.ixlavio.cleos.ui.common.GlassDialogPill
import com.ixlavio.cleos.ui.common.GlassSwitch
import com.ixlavio.cleos.ui.common.GlassTextField
import com.ixlavio.cleos.ui.common.appContainer
import kotlinx.coroutines.launch
import java.util.UUID

@Composable
fun EnvelopeThemePicker(
    selected: EnvelopeSnapshot? = null,
    onPick: ((EnvelopeSnapshot) -> Unit)? = null,
    onDismiss: () -> Unit,
) {
    val c = appContainer()
    // Until the flow emits, a fresh AppSettings() stands in, so the initial default is computed
    // from that object.
    val s by c.settings.settings.collectAsStateWithLifecycle(AppSettings())
    val scope = rememberCoroutineScope()
    // Only the initial value comes from selected; later changes to the parameter are ignored
    // because the state is remembered.
    var selectedId by remember { mutableStateOf(selected?.id ?: EnvelopeThemes.default(s).id) }
    var editing by remember { mutableStateOf<EnvelopeSnapshot?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var colorsValid by remember { mutableStateOf(true) }
    // While false, the effect below keeps the highlight on whatever the current default is. It
    // becomes true once the user taps a tile or saves a draft, or from the start when the caller
    // passes a selection.
    var touched by remember { mutableStateOf(selected != null) }
    var editorRevision by remember { mutableIntStateOf(0) }
    var more by remember { mutableStateOf(false) }
    val all = EnvelopeThemes.installed(s)
    // Falls back to the default whenever selectedId is missing from the installed list, for
    // example right after a deletion removes it.
    val current = all.find { it.id == selectedId } ?: EnvelopeThemes.default(s)
    LaunchedEffect(s.defaultEnvelopeTheme, s.customEnvelopeThemes) {
        if (!touched) selectedId = EnvelopeThemes.default(s).id
    }
    // The UI state, such as selectedId and editing, changes at once, while the settings write
    // finishes later. On failure the notice reports it, but the local state is not rolled back.
    // Any exception from update is caught, and busy is always cleared in finally.
    fun change(block: (AppSettings) -> AppSettings) {
        busy = true
        scope.launch {
            try { c.settings.update(block); notice = "已保存" } catch (e: Exception) { notice = "没能保存，请重试" } finally { busy = false }
        }
    }
    Dialog(
        onDismissRequest = { if (!busy) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Back leaves the editor first, then closes the picker.
        BackHandler {
            // Ignored while busy, so neither back nor an outside tap can close the dialog in the
            // middle of a save.
            if (!busy) {
                if (editing != null) editing = null else onDismiss()
            }
        }
        Surface(
            Modifier.fillMaxSize().safeDrawingPadding().imePadding().padding(12.dp),
            shape = RoundedCornerShape(26.dp),
        ) {
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // Below 570 dp of height the layout switches to tighter padding, smaller tiles and
                // shorter labels. The same flag also hides the explanatory text under the switch.
                val compact = maxHeight < 570.dp
                Column(Modifier.padding(if (compact) 12.dp else 16.dp), verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 10.dp)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(if (editing != null) "自定义信封" else "信封主题", Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Medium)
                        TextButton(onClick = { if (editing != null) editing = null else onDismiss() }, enabled = !busy) { Text(if (editing != null) "返回" else "完成") }
                    }
                    val draft = editing
                    if (draft != null) {
                        // Keying on the draft id and editorRevision rebuilds the editor subtree,
                        // which throws away its remembered hex fields and validity map. Bumping
                        // the revision on reset forces that rebuild even though the id stays the
                        // same.
                        key(draft.id, editorRevision) {
                            ThemeEditor(draft, { editing = it }, { colorsValid = it }, Modifier.weight(1f))
                        }
                        notice?.let { Text(it, fontSize = 12.sp) }
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End), verticalAlignment = Alignment.Top) {
                            // Reset copies the colours and style of the first built-in theme but
                            // keeps the draft's id and name, so saving still replaces the same
                            // custom entry.
                            TextButton(onClick = {
                                editing = EnvelopeThemes.builtIn.first().copy(id = draft.id, name = draft.name)
                                editorRevision++
                                colorsValid = true
                            }, enabled = !busy) { Text("恢复默认色") }
                            GlassDialogPill("保存样式", {
                                // Removing any entry with the same id before appending the draft
                                // turns saving into replace-or-insert. Selecting the id right away
                                // highlights it before the write has finished.
                                change { old ->
                                    old.copy(customEnvelopeThemes = EnvelopeThemes.custom(old.customEnvelopeThemes.filterNot { it.id == draft.id } + draft))
                                }
                                touched = true
                                selectedId = draft.id
                                editing = null
                            }, Modifier, !busy && colorsValid && EnvelopeThemes.valid(draft), true)
                        }
                    } else {
                        Text(if (compact) "寄出后样式固定，换默认也不改变旧信。" else "寄出时保存这封信的完整样式；以后修改默认或删除自定义主题，旧信仍保持原样。", fontSize = 12.sp, lineHeight = 18.sp)
                        LazyVerticalGrid(GridCells.Adaptive(if (compact) 104.dp else 138.dp), Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Grid items are keyed by theme id, so ids must be unique within the
                            // installed list.
                            items(all, key = { it.id }) { t ->
                                Column(
                                    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).border(
                                        if (t.id == current.id) 2.dp else 0.dp,
                                        if (t.id == current.id) MaterialTheme.colorScheme.primary else Color.Transparent,
                                        RoundedCornerShape(14.dp),
                                    ).clickable(enabled = !busy) { selectedId = t.id; touched = true; notice = null }.padding(7.dp),
                                ) {
                                    EnvelopeArtwork(t, t.id == current.id, Modifier.fillMaxWidth().height(if (compact) 62.dp else 74.dp))
                                    Spacer(Modifier.height(6.dp))
                                    Text(buildString {
                                        append(t.name)
                                        if (t.id == s.defaultEnvelopeTheme) append(" · 默认")
                                        // A custom-prefixed id that is not in the saved custom
                                        // list gets the extra suffix. This can only happen for
                                        // themes that installed(s) returns from somewhere other
                                        // than that list.
                                        if (t.id.startsWith("custom-") && t.id !in s.customEnvelopeThemes.map { it.id }) append(" · 旧信")
                                    }, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = if (compact) 10.sp else 12.sp, fontWeight = if (t.id == current.id) FontWeight.Medium else null)
                                }
                            }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(if (compact) "TA 可自选信封" else "允许 TA 按内容选信封", Modifier.weight(1f), fontSize = 14.sp)
                            // Toggling writes through change, so the switch shows the new value
                            // only after the settings flow re-emits.
                            GlassSwitch(s.aiEnvelopeChoice, { v -> change { it.copy(aiEnvelopeChoice = v) } }, enabled = !busy)
                        }
                        if (!compact) Text(if (s.aiEnvelopeChoice) "平时仍用默认，只在适合时选已安装主题。" else "TA 固定沿用默认信封，不会随机更换。", fontSize = 12.sp)
                        notice?.let { Text(it, fontSize = 12.sp) }
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            val compactButton = PaddingValues(horizontal = if (compact) 8.dp else 12.dp)
                            TextButton(
                                onClick = { change { it.copy(defaultEnvelopeTheme = current.id) } },
                                enabled = !busy,
                                contentPadding = compactButton,
                            ) { Text(if (compact) "默认" else "设为默认") }
                            // Without an onPick callback the dialog only manages settings. With
                            // one, the highlighted theme is delivered and the dialog then closes.
                            if (onPick != null) {
                                GlassDialogPill(
                                    if (compact) "使用" else "本次使用",
                                    { onPick(current); onDismiss() },
                                    Modifier,
                                    !busy,
                                    true,
                                )
                            }
                            Box(contentAlignment = Alignment.TopStart) {
                                TextButton(
                                    onClick = { more = true },
                                    enabled = !busy,
                                    contentPadding = compactButton,
                                ) { Text("更多") }
                                DropdownMenu(more, { more = false }) {
                                    // The new theme starts as a copy of the highlighted one under
                                    // a random custom-prefixed id. The option is disabled once 30
                                    // custom themes are saved.
                                    DropdownMenuItem(text = { Text("新建") }, onClick = {
                                        more = false
                                        editing = current.copy(id = "custom-${UUID.randomUUID()}", name = "我的信封")
                                        notice = null
                                    }, enabled = s.customEnvelopeThemes.size < EnvelopeThemes.MAX_CUSTOM)
                                    // Edit and delete are offered only for custom-prefixed ids, so
                                    // built-in themes can never be opened in the editor or removed
                                    // here.
                                    if (current.id.startsWith("custom-")) {
                                        DropdownMenuItem(text = { Text("编辑") }, onClick = {
                                            more = false
                                            editing = current
                                            notice = null
                                        })
                                        // If the deleted theme was the default, the default falls
                                        // back to "ink-white". The selection moves to "ink-white"
                                        // in either case, and touched is left unchanged.
                                        DropdownMenuItem(text = { Text("删除") }, onClick = {
                                            more = false
                                            change { old ->
                                                old.copy(
                                                    defaultEnvelopeTheme = if (old.defaultEnvelopeTheme == current.id) "ink-white" else old.defaultEnvelopeTheme,
                                                    customEnvelopeThemes = old.customEnvelopeThemes.filterNot { it.id == current.id },
                                                )
                                            }
                                            selectedId = "ink-white"
                                        })
                                    }
                                    // Resets the default and turns the automatic choice off, while
                                    // the saved custom themes stay in the list.
                                    DropdownMenuItem(text = { Text("恢复四套内置") }, onClick = {
                                        more = false
                                        change { it.copy(defaultEnvelopeTheme = "ink-white", aiEnvelopeChoice = false) }
                                        selectedId = "ink-white"
                                    })
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ThemeEditor(theme: EnvelopeSnapshot, onChange: (EnvelopeSnapshot) -> Unit, onValidity: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    // One flag per colour field, remembered per theme id, so moving to a different draft starts
    // with all three fields valid.
    val valid = remember(theme.id) { mutableStateOf(mapOf("envelope" to true, "paper" to true, "seal" to true)) }
    // Reports true to the parent whenever the theme id changes, matching the fresh map created
    // above.
    LaunchedEffect(theme.id) { onValidity(true) }
    Column(modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Names are cut to 40 characters as they are typed, so longer pasted text is silently
        // shortened.
        GlassTextField(theme.name, { onChange(theme.copy(name = it.take(40))) }, Modifier.fillMaxWidth(), label = { Text("名称") }, singleLine = true)
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color(theme.envelope)).envelopeTexture(theme).padding(16.dp),
        ) {
            EnvelopeArtwork(theme, false, Modifier.fillMaxWidth().height(70.dp))
            Box(Modifier.fillMaxWidth().padding(top = 14.dp).background(Color(theme.paper), RoundedCornerShape(10.dp)).letterPaper(theme).padding(14.dp)) {
                Text("见字如面。\n把此刻想说的话，留在这封信里。", color = Color(theme.ink), fontSize = 15.sp, lineHeight = 25.sp)
            }
        }
        // A new envelope colour also recomputes envelopeInk from it, and a new paper colour on the
        // next line recomputes ink, so text colour always follows its background.
        ColorField("信封底色", theme.envelope, { mergeColorValidity(onValidity, valid, "envelope", it) }) { onChange(theme.copy(envelope = it, envelopeInk = EnvelopeThemes.inkOn(it))) }
        ColorField("信纸颜色", theme.paper, { mergeColorValidity(onValidity, valid, "paper", it) }) { onChange(theme.copy(paper = it, ink = EnvelopeThemes.inkOn(it))) }
        ColorField("封蜡颜色", theme.seal, { mergeColorValidity(onValidity, valid, "seal", it) }) { onChange(theme.copy(seal = it)) }
        Choice("信封盖", listOf("v" to "三角", "rounded" to "弧形", "straight" to "平口"), theme.flap) { onChange(theme.copy(flap = it)) }
        // Seal marks use the same string as both the stored value and the chip label.
        Choice("封蜡图案", EnvelopeThemes.SEALS.map { it to it }, theme.sealMark) { onChange(theme.copy(sealMark = it)) }
        Choice("装饰", listOf(
            "none" to "无", "sakura" to "花瓣", "clouds" to "云", "stars" to "星星", "moon" to "月亮",
            "leaves" to "叶子", "sun" to "太阳", "shells" to "贝壳", "snow" to "雪花", "maple" to "秋叶",
            "stamp" to "邮戳", "lace" to "蕾丝", "aurora" to "极光", "cherries" to "樱桃", "frost-fiber-v1" to "雾光织纹",
        ), theme.decoration) { onChange(theme.copy(decoration = it)) }
        Choice("信纸纹理", listOf("plain" to "素纸", "lined" to "横线", "dots" to "点阵"), theme.paperPattern) { onChange(theme.copy(paperPattern = it)) }
        Text("文字颜色随底色调整；样式只影响外观，不改变 TA 的性格和内容。", fontSize = 12.sp)
    }
}

/**
 * Merges one field's result into the shared map and reports the conjunction. For example, envelope
 * false and paper true gives {envelope=false, paper=true, seal=true}, so false is reported until
 * envelope is fixed.
 */
private fun mergeColorValidity(onValidity: (Boolean) -> Unit, valid: MutableState<Map<String, Boolean>>, key: String, okay: Boolean) {
    valid.value = valid.value + (key to okay)
    onValidity(valid.value.values.all { it })
}

@Composable
private fun ColorField(label: String, color: Long, onValidity: (Boolean) -> Unit, onChange: (Long) -> Unit) {
    // Re-derived whenever the stored colour changes, and only the low 24 bits are shown. For
    // example, 0xFF1A2B3C appears as "1A2B3C".
    var hex by remember(color) { mutableStateOf("%06X".format(color and 0xFFFFFF)) }
    GlassTextField(hex, { v ->
        hex = v.removePrefix("#").take(6)
        onValidity(hex.length == 6 && hex.toLongOrNull(16) != null)
        // Only complete six-digit values reach onChange, with full alpha forced on. "ffaa00"
        // becomes 0xFFFFAA00, and the remembered text then re-formats to "FFAA00" because the
        // colour key changed.
        if (hex.length == 6) hex.toLongOrNull(16)?.let { onChange(0xFF000000 or it) }
    }, Modifier.fillMaxWidth(), label = { Text("$label · HEX") }, leadingIcon = {
        Box(Modifier.size(22.dp).background(Color(color), RoundedCornerShape(6.dp)).border(0.5.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(6.dp)))
    }, supportingText = { Text("支持 #RRGGBB") }, isError = hex.length != 6 || hex.toLongOrNull(16) == null, singleLine = true)
}

@Composable
private fun Choice(label: String, options: List<Pair<String, String>>, value: String, onChange: (String) -> Unit) {
    Text(label, fontSize = 13.sp)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A chip is marked selected only when its value equals the current one, so an unrecognised
        // value leaves every chip unselected.
        options.forEach { (v, l) -> GlassChip(l, v == value, { onChange(v) }, compact = true) }
    }
}
