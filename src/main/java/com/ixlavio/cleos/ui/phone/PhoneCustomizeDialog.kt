package com.ixlavio.cleos.ui.phone

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.TaPhoneProfile
import com.ixlavio.cleos.data.TaPhoneProfiles
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.GlassAlertDialog
import com.ixlavio.cleos.ui.common.GlassDialogPill
import com.ixlavio.cleos.ui.common.GlassSwitch
import com.ixlavio.cleos.ui.common.GlassTextField
import com.ixlavio.cleos.ui.common.appContainer
import kotlinx.coroutines.launch

/**
 * Customizes a phone: wallpaper from the gallery, theme preset, signature and lock screen (and,
 * on a companion's phone, whether access control applies). Every change is previewed through
 * [onPreview]; saving stores it, cancelling deletes the wallpapers picked meanwhile.
 */
@Composable
fun PhoneCustomizeDialog(
    taId: Long,
    taName: String,
    profile: TaPhoneProfile,
    onPreview: (wallpaperUri: String?, theme: Int, signature: String) -> Unit,
    onDismiss: () -> Unit,
) {
    val c = appContainer()
    val palette = LocalGlassPalette.current
    val scope = rememberCoroutineScope()
    val wallpaper = remember { mutableStateOf(profile.wallpaper.orEmpty()) }
    val themeIndex = remember { mutableIntStateOf(profile.themeIndex) }
    val signature = remember { mutableStateOf(profile.signature) }
    val lockEnabled = remember { mutableStateOf(profile.lockScreenEnabled) }
    val accessControlEnabled = remember { mutableStateOf(profile.accessControlEnabled) }
    // Wallpapers imported in this session and not saved yet.
    val pendingCreated = remember { mutableStateOf(emptyList<String>()) }
    val problem = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val preview: (String, Int, String) -> Unit = { w, t, s -> onPreview(w.ifBlank { null }, t, s) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri != null) {
            busy.value = true
            scope.launch { WallpaperPickJob(c, uri, wallpaper, pendingCreated, preview, themeIndex, signature, problem, busy).run() }
        }
    }
    val cancel = CancelAndCleanAction(c, onDismiss, pendingCreated)
    GlassAlertDialog(
        onDismissRequest = cancel,
        title = { Text(if (taId == -1L) "我的手机" else "${taName}的手机") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    GlassDialogPill("换壁纸", enabled = !busy.value, onClick = {
                        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    })
                    if (wallpaper.value.isNotEmpty()) GlassDialogPill("用主题色", enabled = !busy.value, onClick = {
                        wallpaper.value = ""
                        pushPreview(preview, wallpaper, themeIndex, signature)
                    })
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PhoneThemePresets.all.forEach { preset ->
                        val selected = themeIndex.intValue == preset.index
                        Box(
                            Modifier
                                .size(30.dp)
                                .clip(CircleShape)
                                .background(if (palette.dark) preset.swatchDark else preset.swatchLight)
                                .border(if (selected) 2.dp else 0.5.dp, if (selected) palette.accent else palette.contentSecondary, CircleShape)
                                .clickable {
                                    themeIndex.intValue = preset.index
                                    pushPreview(preview, wallpaper, themeIndex, signature)
                                },
                        )
                    }
                }
                GlassTextField(
                    value = signature.value,
                    onValueChange = { signature.value = it.take(60); pushPreview(preview, wallpaper, themeIndex, signature) },
                    singleLine = true,
                    label = { Text("签名") },
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("锁屏", color = palette.content, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    GlassSwitch(checked = lockEnabled.value, onCheckedChange = { lockEnabled.value = it })
                }
                if (taId > 0L) Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("需要 TA 同意才能看", color = palette.content, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    GlassSwitch(checked = accessControlEnabled.value, onCheckedChange = { accessControlEnabled.value = it })
                }
                if (problem.value.isNotEmpty()) Text(problem.value, color = palette.error, fontSize = 12.sp)
            }
        },
        confirmButton = {
            GlassDialogPill(
                "保存", primary = true, enabled = !busy.value,
                onClick = SaveAndCloseAction(
                    profile, c, busy, wallpaper, signature, lockEnabled, themeIndex, pendingCreated, taId, taName,
                    onDismiss, accessControlEnabled, problem,
                ),
            )
        },
        dismissButton = { GlassDialogPill("取消", onClick = cancel) },
    )
}

/** Shows the dialog's current choices on the phone behind it. */
internal fun pushPreview(
    onPreviewChange: (String, Int, String) -> Unit,
    wallpaper: MutableState<String>,
    themeIndex: MutableIntState,
    signature: MutableState<String>,
    file: String = wallpaper.value,
) {
    onPreviewChange(file, themeIndex.intValue, signature.value)
}

/** Cancelling drops the wallpapers imported in this session, then closes. */
internal fun cancelAndClean(c: AppContainer, onDismiss: () -> Unit, pendingCreated: MutableState<List<String>>) {
    val created = pendingCreated.value
    pendingCreated.value = emptyList()
    if (created.isNotEmpty()) c.appScope.launch { c.images.delete(created) }
    onDismiss()
}

/**
 * Stores the choices in this phone's profile (read fresh inside the update) and closes; the
 * wallpaper it replaces and the other wallpapers imported in this session are deleted.
 */
internal fun saveAndClose(
    initial: TaPhoneProfile,
    c: AppContainer,
    busy: MutableState<Boolean>,
    wallpaper: MutableState<String>,
    signature: MutableState<String>,
    lockEnabled: MutableState<Boolean>,
    themeIndex: MutableIntState,
    pendingCreated: MutableState<List<String>>,
    taId: Long,
    taName: String,
    onDismiss: () -> Unit,
    accessControlEnabled: MutableState<Boolean>,
    problem: MutableState<String>,
) {
    if (busy.value) return
    busy.value = true
    val chosen = wallpaper.value.ifBlank { null }
    val sign = signature.value.trim()
    val lock = lockEnabled.value
    val theme = themeIndex.intValue
    val access = accessControlEnabled.value
    // Files picked in this session but not kept, and the old wallpaper if it was replaced.
    val unused = pendingCreated.value.filter { it != chosen } +
        listOfNotNull(initial.wallpaper?.takeIf { it != chosen && it !in pendingCreated.value })
    c.appScope.launch {
        try {
            c.settings.update { s ->
                val current = TaPhoneProfiles.forTa(s.taPhones, taId)
                val updated = current.copy(
                    wallpaper = chosen,
                    signature = sign,
                    lockScreenEnabled = lock,
                    themeIndex = theme,
                    accessControlEnabled = if (taId > 0L) access else current.accessControlEnabled,
                ).normalized()
                s.copy(taPhones = s.taPhones + (taId.toString() to updated))
            }
            if (unused.isNotEmpty()) c.images.delete(unused)
            pendingCreated.value = emptyList()
            busy.value = false
            onDismiss()
        } catch (e: Exception) {
            busy.value = false
            problem.value = e.message ?: "没能保存，请再试一次"
        }
    }
}
