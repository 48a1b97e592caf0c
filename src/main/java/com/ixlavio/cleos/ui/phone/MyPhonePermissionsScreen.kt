package com.ixlavio.cleos.ui.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.data.TaPhoneProfile
import com.ixlavio.cleos.data.TaPhoneProfiles
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.glass.GlassIconButton
import com.ixlavio.cleos.glass.GlassPalette
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.Avatar
import com.ixlavio.cleos.ui.common.GlassDialogPill
import com.ixlavio.cleos.ui.common.GlassPage
import com.ixlavio.cleos.ui.common.GlassSwitch
import com.ixlavio.cleos.ui.common.GlassTextField
import com.ixlavio.cleos.ui.common.GlassTopBar
import com.ixlavio.cleos.ui.common.avatarLetter
import com.ixlavio.cleos.ui.common.topBarHeight

/**
 * 权限管家 on my phone: my lock screen and its 4-digit code, and for each companion whether it can
 * open my phone. Re-locking forgets every code a companion has learned.
 */
@Composable
fun MyPhonePermissionsScreen(
    companions: List<CompanionEntity>,
    taPhones: Map<String, TaPhoneProfile>,
    bottomInset: Dp,
    onSetLock: (enabled: Boolean, pin: String?) -> Unit,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
) {
    val palette = LocalGlassPalette.current
    val myProfile = TaPhoneProfiles.forTa(taPhones, -1L)
    val hasValidSavedCode = TaPhoneProfiles.isValidPasscode(myProfile.passcode)
    var lockEnabled by remember(myProfile.lockScreenEnabled) { mutableStateOf(myProfile.lockScreenEnabled) }
    var pin by remember(myProfile.passcode) { mutableStateOf(myProfile.passcode.orEmpty()) }
    val nowMs = System.currentTimeMillis()
    val innerFill = palette.content.copy(alpha = if (palette.dark) 0.08f else 0.05f)
    val itemContent = MyPhoneScreenItemContent(companions, taPhones, myProfile, nowMs, innerFill, palette, hasValidSavedCode)
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    GlassPage(
        topBar = { page ->
            GlassTopBar(
                title = "权限管家",
                backdrop = page,
                leading = { GlassIconButton(icon = Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回", onClick = onBack, backdrop = page) },
            )
        },
    ) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = statusTop + topBarHeight + 8.dp, bottom = bottomInset + 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item(key = "lock") {
                GlassSurface(
                    modifier = Modifier.padding(horizontal = 20.dp).fillMaxWidth(),
                    shape = GlassShape.Rounded(22.dp),
                    contentPadding = PaddingValues(16.dp),
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("锁屏密码", color = palette.content, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                                Text("开着时，TA 要知道这 4 位密码才能翻看你的手机", color = palette.contentSecondary, fontSize = 12.sp)
                            }
                            GlassSwitch(checked = lockEnabled, onCheckedChange = { lockEnabled = it })
                        }
                        GlassTextField(
                            value = pin,
                            onValueChange = { v -> pin = v.filter(Char::isDigit).take(4) },
                            singleLine = true,
                            label = { Text("4 位数字密码") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                            visualTransformation = PasswordVisualTransformation(),
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            GlassDialogPill("保存", primary = true, onClick = { onSetLock(lockEnabled, pin.ifBlank { null }) })
                            GlassDialogPill("让所有 TA 重新输入密码", onClick = onRefresh)
                        }
                    }
                }
            }
            items(
                count = companions.size,
                key = MyPhoneScreenKeyFunction({ (it as CompanionEntity).id }, companions),
                contentType = MyPhoneScreenContentTypeFunction({ "companion" }, companions),
            ) { index -> itemContent(this, index) }
        }
    }
}

/** One companion's row: who it is and whether it can open my phone now. */
@Composable
fun MyPhonePermissionsCardContent(
    entity: CompanionEntity,
    displayName: String,
    innerFill: Color,
    palette: GlassPalette,
    myProfile: TaPhoneProfile,
    hasValidSavedCode: Boolean,
    unlocked: Boolean,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Avatar(entity.avatar, entity.avatarEmoji ?: avatarLetter(displayName, "TA"), 40.dp)
        Column(Modifier.weight(1f)) {
            Text(displayName, color = palette.content, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Text(
                when {
                    !myProfile.lockScreenEnabled || !hasValidSavedCode -> "手机没有上锁，TA 可以直接看"
                    unlocked -> "TA 知道你的密码，可以打开"
                    else -> "TA 还不知道你的密码"
                },
                color = palette.contentSecondary,
                fontSize = 12.sp,
                modifier = Modifier
                    .padding(top = 4.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(innerFill)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            )
        }
    }
}
