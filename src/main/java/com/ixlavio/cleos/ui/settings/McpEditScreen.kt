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
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.ai.McpTool
import com.ixlavio.cleos.data.McpServer
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.appContainer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Edits the MCP server [id] (a new one when no server has that id): name, address, token, header, switches. */
@Composable
fun McpEditScreen(id: String, onBack: () -> Unit) {
    val c = appContainer()
    val scope = rememberCoroutineScope()
    var server by remember { mutableStateOf(McpServer(id)) }
    var tools by remember { mutableStateOf<List<McpTool>>(emptyList()) }
    var toolNote by remember { mutableStateOf<String?>(null) }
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
                Chip("读取工具", false) {
                    scope.launch {
                        toolNote = try {
                            tools = c.mcp.tools(server)
                            if (tools.isEmpty()) "这个服务没有工具。" else "开着的工具 TA 用时不再先问你。"
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            "没有读到工具：" + (e.message ?: e.javaClass.simpleName)
                        }
                    }
                }
            }
            toolNote?.let { Text(it, color = LocalGlassPalette.current.contentSecondary, fontSize = 12.sp) }
            // The server's tools from tools/list; a tool switched on goes into its allowed list and needs no ask.
            tools.forEach { t ->
                val name = t.spec.name
                ExplainedSwitch(name, t.spec.description, null, name in server.allowed) { on ->
                    server = server.copy(allowed = if (on) server.allowed + name else server.allowed - name)
                }
            }
        }
    }
}
