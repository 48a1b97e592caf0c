/*
 * Renders the subscription settings page from the subscription object's state flow. The page has
 * three parts: a hub-address editor, then either the account, card and managed-model sections or
 * an email-plus-code login form, and finally one status line. Every button launches a call on the
 * subscription object in the composition's coroutine scope. Most of them share the busy, msg and
 * isError locals, and many call vm.reloadCompanion afterwards so the companion reflects the new
 * configuration. The login actions store the hub address before sending a code or verifying, so
 * those calls use the address just typed.
 */
package com.ixlavio.cleos.ui.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixlavio.cleos.data.SubscriptionRules
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.GlassTextField
import com.ixlavio.cleos.ui.common.appContainer
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Subscription page. Lets the user set the hub address, log in or auto-register (email + OTP,
 * one flow), redeem a card, view the plan expiry and remaining quota, and pick the managed
 * text model for the current companion.
 */
@Composable
fun SubscriptionPage(vm: SettingsViewModel) {
    // The container's subscription object supplies both the state read here and every action the
    // buttons launch.
    val container = appContainer()
    val palette = LocalGlassPalette.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Lifecycle-aware collection stops while the page is below STARTED. The branches below
    // recompose whenever this state changes.
    val state by container.subscription.state.collectAsStateWithLifecycle()
    // Card code handed over from a deep link; consumed by the effect below.
    val incomingCode by container.subscription.pendingRedeemCode.collectAsStateWithLifecycle()
    val companions by vm.companions.collectAsStateWithLifecycle()
    // This is null when the companion list has no entry for vm.companionId. The model chips then
    // compare against an empty string.
    val currentTa = companions.firstOrNull { it.id == vm.companionId }

    // Keyed on the stored hub URL, so when the stored address changes, any unsaved text here
    // resets to it.
    var hubInput by rememberSaveable(state.hubUrl) { mutableStateOf(state.hubUrl) }
    // Once a hub address is saved, keep the editor collapsed until the user reopens it.
    var editingHub by rememberSaveable { mutableStateOf(state.hubUrl.isBlank()) }
    // Pre-fill with the last-known email so re-login reuses it.
    var email by rememberSaveable { mutableStateOf(state.bootstrap?.email ?: "") }
    // The code, the card and the email survive configuration changes through rememberSaveable.
    var otp by rememberSaveable { mutableStateOf("") }
    var card by rememberSaveable { mutableStateOf("") }
    // The countdown, busy flag and message use plain remember, so a configuration change resets
    // the countdown to 0 and clears the message.
    var cooldown by remember { mutableIntStateOf(0) }
    // Checked by the refresh, redeem, send-code and login handlers to ignore taps while one of
    // them runs. The switch, sync and logout handlers do not check it.
    var busy by remember { mutableStateOf(false) }
    // The single status line shared by every action; each action overwrites it, and the bottom
    // block hides it while it is blank.
    var msg by remember { mutableStateOf("") }
    var isError by remember { mutableStateOf(false) }

    /** Opens the hub's storefront in the browser with the email pre-filled. */
    fun openStorefront() {
        val base = hubInput.ifBlank { state.hubUrl }
        val url = SubscriptionRules.buildCheckoutUrl(base, email.ifBlank { state.bootstrap?.email ?: "" })
        // An empty result from buildCheckoutUrl is reported as a missing service address.
        if (url.isEmpty()) {
            isError = true; msg = "请先填写订阅服务地址"; return
        }
        // startActivity throws when no app handles the view intent; runCatching turns that into an
        // error message instead of a crash.
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }.onFailure {
            isError = true; msg = "未能打开浏览器，请检查服务地址格式"
        }
    }

    // When a deep-link code arrives, always prefill the card box so the user sees it at once.
    // If already logged in, activate immediately; otherwise ask the user to log in first.
    LaunchedEffect(incomingCode) {
        // Runs on first composition and whenever a new code is emitted. consumeRedeemCode returns
        // null when nothing is pending, and the effect then stops early.
        val code = container.subscription.consumeRedeemCode() ?: return@LaunchedEffect
        card = code
        // Login state is read once, when the code arrives. The effect is keyed only on the code,
        // so a later login does not redeem it automatically; the prefilled card box is left for
        // the activate button.
        if (state.isLoggedIn) {
            busy = true; isError = false
            msg = "正在激活卡密 $code…"
            try {
                val boot = container.subscription.redeemCard(code)
                // Redeeming may change the companion's model settings, so the view model reloads
                // the companion before the success message is shown.
                vm.reloadCompanion()
                // The box is cleared only on success; on failure the code stays there for a retry.
                card = ""
                msg = "已激活「${boot.plan.name}」，对话与识图模型已自动配好。"
            } catch (e: Exception) {
                isError = true; msg = e.message ?: "激活失败"
            } finally {
                busy = false
            }
        } else {
            isError = false
            msg = "已自动填入卡密 $code，请先用邮箱登录即可激活。"
        }
    }

    // Tick the OTP resend countdown down to zero.
    LaunchedEffect(cooldown) {
        // Each run waits one second and then decrements. Because the effect is keyed on cooldown,
        // each decrement restarts it, so 60 counts down to 0 in about sixty one-second steps.
        if (cooldown <= 0) return@LaunchedEffect
        delay(1_000)
        cooldown -= 1
    }

    // Hub address editor, hidden once configured unless the user reopens it.
    if (editingHub || state.hubUrl.isBlank()) {
        Section(title = "订阅服务地址") {
            GlassTextField(
                value = hubInput,
                onValueChange = { hubInput = it.trim() },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("输入服务地址，如 http://x.x.x.x:8091") },
                singleLine = true,
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Chip(label = "保存地址", selected = true, onClick = {
                    scope.launch {
                        try {
                            // editingHub turns false only after setHubUrl returns, so on an
                            // exception the editor stays open and shows the error.
                            container.subscription.setHubUrl(hubInput.trim())
                            editingHub = false
                            isError = false
                            msg = "已保存服务地址"
                        } catch (e: Exception) {
                            isError = true; msg = e.message ?: "保存失败"
                        }
                    }
                })
                // The collapse chip appears only once an address is stored; without one the editor
                // would reopen anyway because of the blank check.
                if (state.hubUrl.isNotBlank()) {
                    Chip(label = "收起", selected = false, onClick = { editingHub = false })
                }
            }
        }
    }

    val boot = state.bootstrap
    // Both conditions are needed: logged in with no bootstrap falls through to the login form.
    if (state.isLoggedIn && boot != null) {
        // ---- Account + plan ----------------------------------------------------------
        val expire = remember(boot.plan.expireAt) {
            if (boot.plan.expireAt <= 0L) "长期有效"
            else Instant.ofEpochMilli(boot.plan.expireAt).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
        }
        GlassSurface(
            modifier = Modifier.fillMaxWidth(),
            shape = GlassShape.Rounded(24.dp),
            contentPadding = PaddingValues(16.dp),
            content = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(boot.email, color = palette.contentSecondary, fontSize = 12.sp)
                            // A blank plan name is replaced by fixed placeholder text.
                            Text(
                                if (boot.plan.name.isBlank()) "未订阅" else boot.plan.name,
                                color = palette.content,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        // The badge background, text and text colour all follow plan.active:
                        // accent tones when true, error tones when false.
                        Box(
                            Modifier.clip(RoundedCornerShape(10.dp))
                                .background(if (boot.plan.active) palette.accent.copy(alpha = 0.14f) else palette.error.copy(alpha = 0.14f))
                                .padding(horizontal = 9.dp, vertical = 4.dp),
                        ) {
                            Text(
                                if (boot.plan.active) "生效中" else "待续费",
                                color = if (boot.plan.active) palette.accentContent else palette.error,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                    // Quota text comes from SubscriptionRules.formatQuotaUsd, and the expiry from
                    // the remembered string above.
                    Text(
                        "剩余额度：${SubscriptionRules.formatQuotaUsd(boot.plan.remainQuotaUsd)}  ·  到期：$expire",
                        color = palette.contentSecondary,
                        fontSize = 12.5.sp,
                    )
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Chip(label = "刷新状态", selected = false, onClick = {
                            if (busy) return@Chip
                            scope.launch {
                                busy = true
                                try {
                                    // The bootstrap is refreshed first, then the companion is
                                    // reloaded, so the companion sees the refreshed managed
                                    // configuration.
                                    container.subscription.refreshBootstrap()
                                    vm.reloadCompanion()
                                    isError = false
                                    msg = "已刷新订阅状态"
                                } catch (e: Exception) {
                                    isError = true; msg = e.message ?: "刷新失败"
                                } finally {
                                    busy = false
                                }
                            }
                        })
                        // Hidden while the editor is already open, since there would be nothing to
                        // reopen.
                        if (!editingHub) Chip(label = "服务地址", selected = false, onClick = { editingHub = true })
                        Chip(label = "退出登录", selected = false, onClick = {
                            scope.launch {
                                // Once the state reports logged out, the next recomposition shows
                                // the login form in place of this branch.
                                container.subscription.logout()
                                isError = false
                                msg = "已退出登录"
                            }
                        })
                    }
                }
            },
        )

        // ---- Top up: only relevant once logged in -----------------------------------
        SettingsGroupLabel("激活 / 续费卡密")
        Section(title = null) {
            GlassTextField(
                value = card,
                onValueChange = { card = it.uppercase() },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("输入卡密") },
                singleLine = true,
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Chip(label = "立即激活", selected = true, onClick = {
                    if (busy) return@Chip
                    scope.launch {
                        busy = true; isError = false
                        try {
                            // The plan name in the success message comes from the bootstrap
                            // returned by redeemCard, not from the state currently shown.
                            val redeemed = container.subscription.redeemCard(card.trim())
                            vm.reloadCompanion()
                            card = ""
                            msg = "已激活「${redeemed.plan.name}」，对话与识图模型已自动配好。"
                        } catch (e: Exception) {
                            isError = true; msg = e.message ?: "激活失败"
                        } finally {
                            busy = false
                        }
                    }
                })
                Chip(label = "前往官网购买卡密", selected = false, onClick = { openStorefront() })
            }
        }

        // ---- Managed model configuration ---------------------------------------------
        SettingsGroupLabel("托管模型配置")
        Section(title = null) {
            ExplainedSwitch(
                title = "官方托管自动配置",
                subtitle = "激活或刷新时自动为你填好中转地址、专属 Key 与文本/识图模型",
                detail = "开启后，无需手动去「模型与语感」填写 API Key 和接口地址。你仍可在下方随时切换日常或深度思考档位；如需使用自己的第三方 Key，关闭本开关即可。",
                checked = state.managedMode,
                onChange = { enabled ->
                    scope.launch {
                        // The mode is stored before the companion reloads, so the reload reads the
                        // new setting.
                        container.subscription.setManagedMode(enabled)
                        vm.reloadCompanion()
                    }
                },
            )

            // Tier chips appear only in managed mode and only when the bootstrap lists chat
            // models.
            if (state.managedMode && boot.chatModels.isNotEmpty()) {
                RowDivider(0.dp)
                val aiName = vm.aiName
                Text("为「${aiName.ifBlank { "当前 TA" }}」切换文本档位：", color = palette.contentSecondary, fontSize = 12.sp)
                // A chip is marked selected when its id equals the current companion's apiModel.
                // An unknown companion gives "", which matches no non-empty id.
                val chatModel = currentTa?.apiModel ?: ""
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    boot.chatModels.forEach { option ->
                        Chip(label = option.label, selected = chatModel == option.id, onClick = {
                            scope.launch {
                                try {
                                    // Changes the chat model for the current companion only,
                                    // identified by vm.companionId.
                                    container.subscription.switchCompanionChatModel(vm.companionId, option.id)
                                    vm.reloadCompanion()
                                    isError = false
                                    msg = "已切换到「${option.label}」"
                                } catch (e: Exception) {
                                    isError = true; msg = e.message ?: "切换失败"
                                }
                            }
                        })
                    }
                }
            }

            // This note does not depend on managed mode; it needs the vision model enabled and a
            // non-blank model name.
            if (boot.visionModel.enabled && boot.visionModel.model.isNotBlank()) {
                RowDivider(0.dp)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Rounded.CheckCircle, null, modifier = Modifier.size(16.dp), tint = palette.accentContent)
                    Text(
                        "识图模型（${boot.visionModel.model}）已随订阅自动启用",
                        color = palette.contentSecondary,
                        fontSize = 12.sp,
                    )
                }
            }

            // Shown only in managed mode with an active plan. The sync passes the bootstrap
            // snapshot captured in this composition.
            if (state.managedMode && boot.plan.active) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Chip(label = "立即同步到全部 TA", selected = false, onClick = {
                        scope.launch {
                            try {
                                container.subscription.applyManagedConfig(boot)
                                vm.reloadCompanion()
                                isError = false
                                msg = "已同步到全部 TA"
                            } catch (e: Exception) {
                                isError = true; msg = e.message ?: "同步失败"
                            }
                        }
                    })
                }
            }
        }
    }   else {
        // Not logged in: email + OTP login, which also registers new emails.
        SettingsGroupLabel("登录或自动注册")
        Section(title = null) {
            Text(
                "输入常用邮箱即可免密码验证码登录（新邮箱自动创建账号）；换手机或重装后可凭邮箱直接恢复套餐与余额。",
                color = palette.contentSecondary,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
            GlassTextField(
                value = email,
                onValueChange = { email = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("邮箱") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GlassTextField(
                    value = otp,
                    onValueChange = { otp = it.filter { ch -> ch.isDigit() }.take(6) },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("验证码") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                // While counting down, the chip shows the remaining seconds and is unselected; it
                // is selected again only at 0.
                Chip(
                    label = if (cooldown > 0) "${cooldown}s" else "获取验证码",
                    selected = cooldown == 0,
                    onClick = {
                        if (!busy && cooldown <= 0) {
                            scope.launch {
                                busy = true; isError = false
                                try {
                                    // The hub address is stored before sendCode so the code
                                    // request goes to the address in the editor. A blank input
                                    // falls back to the stored address.
                                    container.subscription.run { setHubUrl(hubInput.ifBlank { state.hubUrl }); sendCode(email.trim()) }
                                    // The countdown starts only after a successful send, which
                                    // starts the ticking effect above.
                                    cooldown = 60
                                    msg = "验证码已发送"
                                } catch (e: Exception) {
                                    isError = true; msg = e.message ?: "发送失败"
                                } finally {
                                    busy = false
                                }
                            }
                        }
                    },
                )
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Chip(label = "登录并自动配置", selected = true, onClick = {
                    if (busy) return@Chip
                    scope.launch {
                        busy = true; isError = false
                        try {
                            // The same ordering as sending: store the address, then verify the
                            // email and code against it.
                            container.subscription.run { setHubUrl(hubInput.ifBlank { state.hubUrl }); verifyLogin(email.trim(), otp) }
                            vm.reloadCompanion()
                            // Only the code is cleared; the email stays for later logins.
                            otp = ""
                            msg = "登录成功"
                        } catch (e: Exception) {
                            isError = true; msg = e.message ?: "登录失败"
                        } finally {
                            busy = false
                        }
                    }
                })
                // Shown only once an address is stored, although openStorefront itself would also
                // accept unsaved input.
                if (state.hubUrl.isNotBlank()) {
                    Chip(label = "前往官网购卡", selected = false, onClick = { openStorefront() })
                }
                if (!editingHub) {
                    Chip(label = "修改服务地址", selected = false, onClick = { editingHub = true })
                }
            }
        }
    }

    // A single message line below every section; its colour follows isError from whichever action
    // ran last.
    if (msg.isNotBlank()) {
        Text(
            msg,
            modifier = Modifier.padding(horizontal = 4.dp),
            color = if (isError) palette.error else palette.accentContent,
            fontSize = 12.5.sp,
            lineHeight = 18.sp,
        )
    }
}
