/*
 * Shows and edits the voice one TA uses on the shared voice platform. TaVoiceSection opens the
 * editor only when both a shared voice service and a target scope resolve, and shows a hint
 * otherwise. TaVoiceEditor keeps a draft (follow the shared voice, or one voice ID) and compares
 * it with the stored choice to decide whether the save and undo chips appear. Listing, previewing
 * and saving each launch a coroutine on the composition scope and receive MutableState holders
 * rather than plain values, so anything the helpers write there recomposes the editor. TaVoiceList
 * is a searchable dialog over the listed voices.
 */
package com.ixlavio.cleos.ui.settings

import android.media.MediaPlayer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ixlavio.cleos.ai.Speech
import com.ixlavio.cleos.ai.TaVoices
import com.ixlavio.cleos.ai.VoiceOption
import com.ixlavio.cleos.ai.VoiceService
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.GlassTextField
import com.ixlavio.cleos.ui.common.appContainer
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Lets one TA use its own voice on the shared voice platform. */
@Composable
fun TaVoiceSection(ta: CompanionEntity, settings: AppSettings) {
    val palette = LocalGlassPalette.current
    val service = Speech.service(settings)
    val targetScope = TaVoices.scope(settings)
    // A blank name falls back to a generic label, so the section title is never just the suffix.
    val name = if (ta.name.isBlank()) "这个 TA" else ta.name

    Section("${name}的音色") {
        Text(
            "平台和 Key 共用，音色可以各自选。保存后用于这位 TA 的私聊、群聊、朗读和下一次电话；正在进行的电话保持本次声音。",
            fontSize = 12.sp, color = palette.contentSecondary, lineHeight = 18.sp,
        )
        // Both lookups can return null, and the editor needs both, so a missing one shows the
        // setup hint instead.
        if (service != null && targetScope != null) {
            // A new TA or a new voice platform starts a fresh editor.
            key(ta.id, ta.createdAt, targetScope) {
                TaVoiceEditor(ta = ta, settings = settings, service = service, targetScope = targetScope)
            }
        } else {
            Text("先在下面配好共用的声音平台，再为这位 TA 挑音色。", fontSize = 13.sp, color = palette.contentSecondary)
        }
    }
}

@Composable
private fun TaVoiceEditor(
    ta: CompanionEntity, settings: AppSettings, service: VoiceService, targetScope: String,
) {
    val palette = LocalGlassPalette.current
    val c = appContainer()
    val context = LocalContext.current
    val scopeCoroutine = rememberCoroutineScope()
    // Null here means the TA follows the shared voice, which is how the draft flags below are
    // seeded and how unsaved changes are detected.
    val storedChoices = TaVoices.choice(ta.voiceChoices, settings)
    // Kept as a State object rather than a plain value so the save coroutine can write the new
    // baseline back into it.
    val baselineState = rememberSaveable { mutableStateOf(ta.voiceChoices) }
    var baseline by baselineState
    var draftFollowsApp by rememberSaveable { mutableStateOf(storedChoices == null) }
    // The draft ID starts from the stored voice, or from the shared voice when nothing is stored,
    // so switching to an own voice opens on a usable ID.
    var draftVoice by rememberSaveable {
        mutableStateOf(storedChoices ?: Speech.voice(settings, service))
    }
    // The busy flags and status use plain remember, so after a recreation they start again at
    // false and null while the saveable draft survives.
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    val listingState = remember { mutableStateOf(false) }
    var listing by listingState
    val synthesisState = remember { mutableStateOf(false) }
    var synthesisRunning by synthesisState
    val statusState = remember { mutableStateOf<String?>(null) }
    var status by statusState
    // The listed voices; the picker shows while there are any.
    val browsing = remember { mutableStateOf<List<VoiceOption>>(emptyList()) }
    val playerState = remember { mutableStateOf<MediaPlayer?>(null) }
    var playerRef by playerState
    var synthesisJob by remember { mutableStateOf<Job?>(null) }
    // Called before every other action, so at most one synthesis job or player exists at a time
    // and no stale preview keeps playing.
    fun stopPreview() {
        synthesisJob?.cancel()
        synthesisJob = null
        playerRef?.release()
        playerRef = null
        synthesisRunning = false
    }
    // Any manual pick turns off following and caps the ID at 512 characters; for example, pasting
    // a 600-character ID keeps the first 512.
    fun choose(id: String) {
        stopPreview()
        draftFollowsApp = false
        draftVoice = id.take(512)
        status = null
    }
    // While any of the three operations runs, every chip handler and the ID field ignore input.
    val busy = saving || listing || synthesisRunning

    // Runs when the editor leaves composition, including when the key in TaVoiceSection changes,
    // so an ongoing preview does not outlive the editor.
    DisposableEffect(Unit) {
        onDispose {
            synthesisJob?.cancel()
            playerRef?.release()
        }
    }

    Text(
        "当前平台：${service.label}",
        fontSize = 12.sp, color = palette.contentSecondary,
    )
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Chip("跟随共用音色", draftFollowsApp) {
            if (!busy) {
                stopPreview()
                draftFollowsApp = true
                status = null
            }
        }
        Chip("单独选音色", !draftFollowsApp) {
            if (!busy) {
                stopPreview()
                draftFollowsApp = false
                status = null
            }
        }
    }

    if (draftFollowsApp) {
        Text(
            "这位 TA 跟随共用音色；以后修改默认音色时也会跟着变。",
            fontSize = 12.sp, color = palette.contentSecondary,
        )
    } else {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Speech.builtIn(service).forEach { option ->
                Chip(option.label, draftVoice == option.id) {
                    if (!busy) choose(option.id)
                }
            }
        }
        GlassTextField(
            value = draftVoice,
            onValueChange = {
                if (!busy) choose(it)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            label = { Text("音色 ID") },
            singleLine = true,
        )
        // The list button is offered only for these three services; for the others the voice is
        // picked from the built-in chips or typed.
        if (service in setOf(VoiceService.MiniMax, VoiceService.Mossland, VoiceService.ElevenLabs)) {
            Chip(if (listing) "正在列出…" else "从音色列表里选", false) {
                if (!busy) {
                    stopPreview()
                    listing = true
                    status = null
                    // The listed voices open the picker; a failed read is a message.
                    scopeCoroutine.launch { loadTaVoices(c, settings, service, browsing, statusState, listingState) }
                }
            }
        }
    }

    // Null stands for following the shared voice; an own voice is trimmed, so a draft of " abc "
    // saves as "abc".
    val saveVoice = if (draftFollowsApp) null else draftVoice.trim()
    // Compared with the stored choice from the entity, not with the baseline, so a draft of "abc"
    // against a stored "abc" shows no change.
    val hasChange = saveVoice != storedChoices
    if (hasChange) {
        Text(
            "尚未保存 · 试听不会改变配置",
            fontSize = 12.sp, color = palette.contentSecondary,
        )
    }

    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Chip(if (synthesisRunning) "正在合成…" else "试听这个音色", false) {
            if (!busy) {
                stopPreview()
                status = null
                synthesisRunning = true
                // Plays the unsaved draft (the shared voice while following it). Nothing here writes the choice back.
                synthesisJob = scopeCoroutine.launch {
                    // While following, the preview uses the shared voice resolved from the current
                    // settings.
                    playTaVoicePreview(settings, saveVoice ?: Speech.voice(settings, service), c, context, playerState, statusState, synthesisState)
                }
            }
        }
        // The chip is highlighted only while there is something to save.
        Chip(if (saving) "正在保存…" else "保存音色", hasChange) {
            if (!busy && hasChange) {
                stopPreview()
                saving = true
                status = null
                // The ID, baseline and value are captured at click time, so edits made while the
                // save runs do not change what is written.
                val id = ta.id
                val before = baseline
                val value = saveVoice
                // A refused save keeps the baseline and says why.
                scopeCoroutine.launch { saveTaVoiceChoice(c, id, ta, before, targetScope, value, baselineState, statusState, savingState) }
            }
        }
        if (hasChange) {
            // Undo restores the baseline and the draft from the entity's stored choice, discarding
            // every unsaved edit.
            Chip("撤销修改", false) {
                if (!busy) {
                    stopPreview()
                    baseline = ta.voiceChoices
                    draftFollowsApp = storedChoices == null
                    draftVoice = storedChoices ?: Speech.voice(settings, service)
                    status = null
                }
            }
        }
    }
    status?.let {
        Text(
            it,
            fontSize = 12.sp, color = palette.contentSecondary,
        )
    }

    // The picker stays open while the list is non-empty; choosing or dismissing empties the list,
    // which closes it.
    if (browsing.value.isNotEmpty()) {
        TaVoiceList(
            voices = browsing.value,
            onChoose = {
                choose(it.id)
                browsing.value = emptyList()
            },
            onDismiss = { browsing.value = emptyList() },
        )
    }
}

/**
 * Filters case-insensitively on label or ID; an empty query matches every voice, since every
 * string contains the empty string.
 */
@Composable
private fun TaVoiceList(
    voices: List<VoiceOption>,
    onChoose: (VoiceOption) -> Unit,
    onDismiss: () -> Unit,
) {
    val palette = LocalGlassPalette.current
    var query by remember { mutableStateOf("") }
    // Recomputed only when the query or the voice list changes, not on every recomposition.
    val filtered = remember(query, voices) {
        voices.filter {
            it.label.contains(query, ignoreCase = true) || it.id.contains(query, ignoreCase = true)
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        GlassSurface(
            modifier = Modifier.fillMaxWidth(), style = palette.card, contentPadding = PaddingValues(20.dp),
        ) {
            Column(
                modifier = Modifier.heightIn(max = 560.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("选专属音色", color = palette.content, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                GlassTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("搜索音色") },
                    singleLine = true,
                )
                // A weight without fill lets the list shrink for short results while the column
                // stays capped at 560 dp, keeping the close button visible.
                LazyColumn(modifier = Modifier.weight(1f, fill = false)) {
                    // IDs must be unique within the list, because LazyColumn rejects duplicate
                    // item keys.
                    items(filtered, key = { it.id }) { voice ->
                        Chip(voice.label, false, VoiceOptionClick(onChoose, voice))
                    }
                    // Shown in place of items when the query matches nothing, so the dialog never
                    // appears blank.
                    if (filtered.isEmpty()) {
                        item { Text("没有匹配的音色", color = palette.contentSecondary) }
                    }
                }
                TextButton(onClick = onDismiss) { Text("关闭", color = palette.content) }
            }
        }
    }
}
