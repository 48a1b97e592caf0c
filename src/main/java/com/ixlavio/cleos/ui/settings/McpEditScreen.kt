package com.ixlavio.cleos.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlavio.cleos.data.McpServer
import com.ixlavio.cleos.ui.common.appContainer
import kotlinx.coroutines.launch

/** Edits the MCP server [id] (a new one when no server has that id): name, address, token, header, switches. */
@Composable
fun McpEditScreen(id: String, onBack: () -> Unit) {
    val c = appContainer()
    val scope = rememberCoroutineScope()
    var server by remember { mutableStateOf(McpServer(id)) }
    LaunchedEffect(id) { c.mcpServers.get(id)?.let { server = it } }
    SettingsScaffold(server.name.ifBlank { "MCP 服务" }, onBack) {
        Section(null) {
            OutlinedTextField(server.name, { server = server.copy(name = it) }, Modifier.fillMaxWidth(), label = { Text("名称") }, singleLine = true)
            OutlinedTextField(server.url, { server = server.copy(url = it) }, Modifier.fillMaxWidth(), label = { Text("地址") }, singleLine = true)
            OutlinedTextField(server.token, { server = server.copy(token = it) }, Modifier.fillMaxWidth(), label = { Text("Token（可留空）") }, singleLine = true)
            OutlinedTextField(server.header, { server = server.copy(header = it) }, Modifier.fillMaxWidth(), label = { Text("额外请求头（可留空）") }, singleLine = true)
            HttpPermissionControl(server.url, mcpId = id)
            ExplainedSwitch("启用", "聊天时把它的工具交给 TA", null, server.enabled) { server = server.copy(enabled = it) }
            ExplainedSwitch("先问我", "TA 每次调用前都要你点同意", null, server.askFirst) { server = server.copy(askFirst = it) }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Chip("保存", false) { scope.launch { c.mcpServers.save(server.copy(name = server.name.trim(), url = server.url.trim())); onBack() } }
                Chip("删除", false) { scope.launch { c.mcpServers.delete(id); c.httpPermissions.clearMcp(id); onBack() } }
            }
        }
    }
}
