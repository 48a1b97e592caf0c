/*
 * Renders a settings control that grants or revokes plain-HTTP access for the host and port of a
 * URL, optionally scoped to one MCP service. It reads the shared approval set from the container's
 * httpPermissions, checks whether this origin's key is in it, and writes changes back in a
 * coroutine. Turning the switch on first opens a risk confirmation dialog, while turning it off
 * saves at once. The saving and error flags are shared by the switch and the dialog buttons, so a
 * second write is not started while one is pending.
 */
package com.ixlavio.cleos.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.network.EndpointTransport
import com.ixlavio.cleos.ui.common.appContainer
import com.ixlavio.cleos.ui.common.GlassSwitch

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun HttpPermissionControl(url: String, mcpId: String? = null) {
    // When httpOrigin returns null, the composable returns before emitting anything, so the
    // control appears only for URLs that yield an origin.
    val origin = EndpointTransport.httpOrigin(url) ?: return
    val container = appContainer()
    val palette = LocalGlassPalette.current
    // Starting from null tells "not loaded yet" apart from an empty set. While it is null, allowed
    // is false and the switch stays disabled.
    val approvals by container.httpPermissions.approvals.collectAsStateWithLifecycle(null)
    // The lookup key depends on both origin and mcpId, so approvals read and written here are tied
    // to that pair.
    val approvalKey = container.httpPermissions.key(origin, mcpId)
    val allowed = approvals?.contains(approvalKey) == true
    val scope = rememberCoroutineScope()
    // These states are keyed on origin and mcpId, so an open dialog, a pending flag or an old
    // error is dropped when the control is shown for a different endpoint.
    var confirming by remember(origin, mcpId) { mutableStateOf(false) }
    var saving by remember(origin, mcpId) { mutableStateOf(false) }
    var error by remember(origin, mcpId) { mutableStateOf<String?>(null) }
    // A call returns early if a save is pending and clears any stale error before saving.
    // confirming is reset only on success, so a failed enable keeps the dialog open with its
    // error. Cancellation is rethrown so a cancelled scope does not turn into an error message.
    // The finally block always clears saving so the controls are enabled again.
    fun change(on: Boolean) {
        if (saving) return
        saving = true
        error = null
        scope.launch {
            try {
                container.httpPermissions.set(origin, on, mcpId)
                confirming = false
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                error = "HTTP 授权没能保存，请再试一次"
            } finally {
                saving = false
            }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("允许 HTTP 明文连接", color = palette.content, fontSize = 14.sp)
                Text(
                    if (allowed) "已授权此主机和端口" else "尚未授权，连接前需要确认风险",
                    color = palette.contentSecondary,
                    fontSize = 12.sp,
                )
            }
            GlassSwitch(
                checked = allowed,
                onCheckedChange = { on -> if (on) confirming = true else change(false) },
                modifier = Modifier.semantics { contentDescription = "允许 HTTP 明文连接" },
                enabled = !saving && approvals != null,
            )
        }
        Text(origin, color = palette.contentSecondary, fontSize = 12.sp)
        Text(
            "关闭后阻止新发起的请求；进行中的请求不会自动中止。",
            color = palette.contentSecondary,
            fontSize = 11.sp,
        )
        // This line also shows a failed revoke, since turning the switch off saves without opening
        // the dialog.
        error?.let { Text(it, color = palette.error, fontSize = 12.sp) }
    }
    if (confirming) {
        // Back or outside taps are ignored while saving, which matches the disabled Cancel button.
        Dialog(onDismissRequest = { if (!saving) confirming = false }) {
            GlassSurface(Modifier.fillMaxWidth(), style = palette.card, contentPadding = PaddingValues(22.dp)) {
                Column(
                    Modifier
                        .heightIn(max = 540.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(13.dp),
                ) {
                    Text("允许这个 HTTP 地址？", color = palette.content, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                    Text(origin, color = palette.content, fontSize = 14.sp)
                    // The warning text depends on whether mcpId is null, so it matches the scope
                    // the key covers.
                    Text(
                        if (mcpId == null) "聊天内容、记忆、图片和 API Key 可能被网络中间人读取或篡改。Key 在手机上加密保存，也不能保护 HTTP 传输。"
                        else "MCP 的 Token、请求头、工具参数和返回结果可能被网络中间人读取或篡改，工具描述也可能被替换。下单、付款等服务尤其需要谨慎。",
                        color = palette.content,
                        fontSize = 14.sp,
                        lineHeight = 21.sp,
                    )
                    Text(
                        "建议仅用于你信任的自建或局域网服务；公网接口优先使用 HTTPS。授权范围是这个主机和端口的所有路径，新的主机或端口需另行授权。",
                        color = palette.contentSecondary,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                    Text(
                        if (mcpId == null) "同一地址上的聊天和通话模型共用此授权。" else "本次只授权这个 MCP 服务，不替其他服务开启。",
                        color = palette.contentSecondary,
                        fontSize = 12.sp,
                    )
                    error?.let { Text(it, color = palette.error, fontSize = 12.sp) }
                    Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.Top) {
                        TextButton({ confirming = false }, enabled = !saving) {
                            Text("取消", color = palette.content)
                        }
                        // On success, change closes the dialog. On failure, the dialog stays open
                        // and the error appears above these buttons.
                        TextButton({ change(true) }, enabled = !saving) {
                            Text(
                                if (saving) "正在保存…" else "了解风险，允许",
                                color = palette.error,
                            )
                        }
                    }
                }
            }
        }
    }
}
