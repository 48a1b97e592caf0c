package com.ixlavio.cleos.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixlavio.cleos.ai.Speech
import com.ixlavio.cleos.ai.TaVoices
import com.ixlavio.cleos.ai.VoiceService
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.glass.LocalGlassPalette
import kotlinx.coroutines.launch

/**
 * The shared voice platform ([Speech]) that read-aloud, voice messages, calls and 「…的音色」 speak on: the
 * platform, its key (stored under [Speech.keyAddress]), address and model where the platform takes them,
 * MiniMax's region and the platform's voice (for 其他接口 the model stands for it).
 */
@Composable
fun SpeechPlatformSection(vm: SettingsViewModel, settings: AppSettings) {
    val scope = rememberCoroutineScope()
    var service by remember(settings.speechEngine) { mutableStateOf(Speech.service(settings)) }
    var url by remember(settings.speechBaseUrl) { mutableStateOf(settings.speechBaseUrl) }
    var model by remember(settings.speechModel) { mutableStateOf(settings.speechModel) }
    var global by remember(settings.minimaxGlobal) { mutableStateOf(settings.minimaxGlobal) }
    val stored = service?.let { Speech.voice(settings, it) }.orEmpty()
    var voice by remember(stored) { mutableStateOf(stored) }
    var key by remember { mutableStateOf("") }
    var note by remember { mutableStateOf<String?>(null) }
    Section("共用的声音平台") {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            VoiceService.entries.forEach { p -> Chip(p.label, p == service) { service = p } }
        }
        service?.let { s ->
            if (s == VoiceService.MiniMax) ExplainedSwitch("海外版", "用 api.minimax.io；关掉用国内的 api.minimaxi.com", null, global) { global = it }
            if (s == VoiceService.Mossland || s == VoiceService.Other) {
                OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text("接口地址") }, singleLine = true)
                OutlinedTextField(model, { model = it }, Modifier.fillMaxWidth(), label = { Text("模型") }, singleLine = true)
            }
            val address = Speech.keyAddress(settings.copy(speechBaseUrl = url, minimaxGlobal = global), s).trim().trimEnd('/')
            val hasKey by vm.hasKey(address).collectAsStateWithLifecycle(false)
            SecretKeyField(key, { key = it }, hasKey, contextKey = "speech-${s.key}")
            HttpPermissionControl(address)
            if (s != VoiceService.Other) {
                val options = Speech.builtIn(s)
                if (options.isNotEmpty()) FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    options.forEach { option -> Chip(option.label, voice == option.id) { voice = option.id } }
                }
                OutlinedTextField(voice, { voice = it.take(TaVoices.MAX_VOICE) }, Modifier.fillMaxWidth(), label = { Text("音色 ID") }, singleLine = true)
            }
            Chip("保存", false) {
                scope.launch {
                    note = try {
                        if (key.isNotBlank()) vm.c.secrets.setKey(address, key.trim())
                        vm.c.settings.update {
                            val next = it.copy(speechEngine = s.key, speechBaseUrl = url.trim().trimEnd('/'), speechModel = model.trim(), minimaxGlobal = global)
                            TaVoices.withVoice(next, voice.trim().takeIf { v -> s != VoiceService.Other && v.isNotEmpty() })
                        }
                        key = ""
                        "已保存。"
                    } catch (e: Exception) {
                        e.message ?: "没有保存成功"
                    }
                }
            }
        }
        note?.let { Text(it, color = LocalGlassPalette.current.contentSecondary, fontSize = 12.sp) }
    }
}
