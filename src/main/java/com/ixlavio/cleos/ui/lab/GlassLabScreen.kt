package com.ixlavio.cleos.ui.lab

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixlavio.cleos.data.GlassMode
import com.ixlavio.cleos.ui.common.appViewModel
import com.ixlavio.cleos.ui.settings.Chip
import com.ixlavio.cleos.ui.settings.ExplainedSwitch
import com.ixlavio.cleos.ui.settings.Section
import com.ixlavio.cleos.ui.settings.SettingsScaffold
import com.ixlavio.cleos.ui.settings.SettingsViewModel
import com.ixlavio.cleos.ui.settings.analyzeWallpaperTone
import kotlinx.coroutines.launch

/** The glass lab: light or dark glass, the wallpaper under it and whether the glass takes its tint. */
@Composable
fun GlassLabScreen(onBack: () -> Unit) {
    val vm = appViewModel { SettingsViewModel(it) }
    val c = vm.c
    val settings by vm.settings.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch {
            // A file that is no picture ends the pick quietly, as a picture whose tone can't be read does.
            val stored = runCatching { c.images.import(uri, 2048, "wallpaper-") }.getOrNull() ?: return@launch
            val tone = vm.analyzeWallpaperTone(stored)
            val old = c.settings.current().wallpaper
            c.settings.update {
                it.copy(
                    wallpaper = stored.file, wallpaperDark = tone?.dark, wallpaperHue = tone?.hue,
                    wallpaperChroma = tone?.chroma, wallpaperTrough = tone?.trough, wallpaperPeak = tone?.peak,
                )
            }
            old?.let { c.images.delete(listOf(it)) }
        }
    }
    SettingsScaffold("玻璃实验室", onBack) {
        Section("玻璃") {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(GlassMode.Auto to "跟随壁纸", GlassMode.Light to "浅色", GlassMode.Dark to "深色").forEach { (mode, label) ->
                    Chip(label, settings.glassMode == mode) { scope.launch { c.settings.update { it.copy(glassMode = mode) } } }
                }
            }
            ExplainedSwitch("玻璃随壁纸着色", "从壁纸取色调给玻璃", null, settings.glassAutoTint) { on ->
                scope.launch { c.settings.update { it.copy(glassAutoTint = on) } }
            }
        }
        Section("壁纸") {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Chip("选一张壁纸", false) { pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                if (settings.wallpaper != null) Chip("不用壁纸", false) {
                    scope.launch {
                        val old = settings.wallpaper
                        c.settings.update { it.copy(wallpaper = null, wallpaperDark = null, wallpaperHue = null, wallpaperChroma = null, wallpaperTrough = null, wallpaperPeak = null) }
                        old?.let { c.images.delete(listOf(it)) }
                    }
                }
            }
        }
    }
}
