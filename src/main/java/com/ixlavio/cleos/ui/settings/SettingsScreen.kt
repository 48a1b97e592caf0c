package com.ixlavio.cleos.ui.settings

import android.content.ClipData
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixlavio.cleos.data.DeepSeekImport
import com.ixlavio.cleos.data.DeepSeekPreview
import com.ixlavio.cleos.glass.GlassIconButton
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.GlassPage
import com.ixlavio.cleos.ui.common.GlassTopBar
import com.ixlavio.cleos.ui.common.appContainer
import com.ixlavio.cleos.ui.common.appViewModel
import com.ixlavio.cleos.ui.common.topBarHeight
import kotlinx.coroutines.launch

/** The settings pages; the nav host names them by [name]. */
enum class SettingsPage(val title: String) {
    Model("模型与语感"), VoiceInput("发语音"), Ta("这位 TA"), Chat("聊天显示"), Glass("壁纸与玻璃"), CompanionControl("跨屏陪伴与权限"),
    Data("备份与迁移"), Subscription("官方订阅"), About("关于");

    companion object {
        /** The page of that name; null (the page list) for no or an unknown name. */
        fun of(name: String?): SettingsPage? = entries.firstOrNull { it.name == name }
    }
}

/** Settings: the page list, or straight the given [page]; back from a page opened from the list returns to it. */
@Composable
fun SettingsScreen(
    page: SettingsPage?,
    onBack: () -> Unit,
    onOpenLab: () -> Unit,
    onOpenBubbleLab: () -> Unit,
    onOpenMcp: (String) -> Unit,
    onOpenPersona: (Long) -> Unit,
    onOpenLore: () -> Unit,
) {
    val vm = appViewModel { SettingsViewModel(it) }
    var open by remember { mutableStateOf(page) }
    val shown = open
    val back = { if (shown != null && page == null) open = null else onBack() }
    BackHandler(shown != null && page == null) { open = null }
    // Each page opens at its top: the list's scroll position is not carried into the page, nor back.
    SettingsScaffold(shown?.title ?: "设置", onBack = back, scroll = key(shown) { rememberScrollState() }) {
        when (shown) {
            null -> SettingsPage.entries.forEach { p ->
                Section(null) {
                    Text(p.title, Modifier.fillMaxWidth().clickable { open = p }, color = LocalGlassPalette.current.content, fontSize = 16.sp)
                }
            }
            SettingsPage.Model -> ModelPage(vm, onOpenMcp)
            SettingsPage.VoiceInput -> VoiceInputPage(vm)
            SettingsPage.Ta -> CompanionPage(vm, onOpenPersona, onOpenLore)
            SettingsPage.Chat -> ChatPage(vm, onOpenBubbleLab)
            SettingsPage.Glass -> Section("壁纸与玻璃") { Chip("打开玻璃实验室", false, onOpenLab) }
            SettingsPage.CompanionControl -> CompanionControlPage(vm)
            SettingsPage.Data -> DataPage(vm)
            SettingsPage.Subscription -> SubscriptionPage(vm)
            SettingsPage.About -> AboutPage()
        }
    }
}

/** The glass page the settings screens share: a top bar with a back button over a scrolling column. */
@Composable
internal fun SettingsScaffold(title: String, onBack: () -> Unit, scroll: ScrollState = rememberScrollState(), content: @Composable ColumnScope.() -> Unit) {
    val statusBar = WindowInsets.statusBars.asPaddingValues()
    val navBar = WindowInsets.navigationBars.asPaddingValues()
    GlassPage(
        topBar = { backdrop ->
            GlassTopBar(
                title = title,
                backdrop = backdrop,
                leading = { GlassIconButton(Icons.AutoMirrored.Rounded.ArrowBack, "返回", onBack, backdrop) },
            )
        },
    ) {
        Column(
            Modifier.fillMaxSize().verticalScroll(scroll).padding(
                PaddingValues(
                    start = 14.dp, end = 14.dp,
                    top = statusBar.calculateTopPadding() + topBarHeight + 10.dp,
                    bottom = navBar.calculateBottomPadding() + 24.dp,
                ),
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

@Composable
private fun ModelPage(vm: SettingsViewModel, onOpenMcp: (String) -> Unit) {
    val companions by vm.companions.collectAsStateWithLifecycle()
    val settings by vm.settings.collectAsStateWithLifecycle()
    val ta = companions.firstOrNull { it.id == vm.companionId } ?: return
    val phone = com.ixlavio.cleos.data.TaPhoneProfiles.forTa(settings.taPhones, ta.id)
    EndpointEditor(vm, EndpointTarget.Chat, "${ta.name}的对话模型", ta.apiBaseUrl, ta.apiModel, ta.id)
    EndpointEditor(vm, EndpointTarget.Spoken, "通话模型", ta.spokenApiBaseUrl, ta.spokenApiModel, ta.id)
    EndpointEditor(vm, EndpointTarget.Vision, "识图模型", phone.visionApiBaseUrl, phone.visionApiModel, ta.id)
    val servers by appContainer().mcpServers.servers.collectAsStateWithLifecycle(emptyList())
    Section("MCP 服务") {
        servers.forEach { s -> Chip(s.name.ifBlank { s.url }, s.enabled) { onOpenMcp(s.id) } }
        Chip("添加 MCP 服务", false) { onOpenMcp(java.util.UUID.randomUUID().toString()) }
    }
}

/** Address, model and key of one endpoint of the current TA, with the address check and the saved profiles. */
@Composable
private fun EndpointEditor(vm: SettingsViewModel, target: EndpointTarget, title: String, url: String, model: String, taId: Long) {
    val scope = rememberCoroutineScope()
    val fields = remember(taId, target) { EndpointFields(vm, target, scope, url, model) }
    val hasKey by vm.hasKey(fields.url.trim().trimEnd('/')).collectAsStateWithLifecycle(false)
    val profiles by appContainer().modelProfiles.profiles.collectAsStateWithLifecycle(emptyList())
    val picking = remember { mutableStateOf(false) }
    Section(title) {
        OutlinedTextField(fields.url, { fields.url = it }, Modifier.fillMaxWidth(), label = { Text("接口地址") }, singleLine = true)
        OutlinedTextField(fields.model, { fields.model = it }, Modifier.fillMaxWidth(), label = { Text("模型") }, singleLine = true)
        SecretKeyField(fields.key, { fields.key = it }, hasKey, contextKey = "$taId-$target")
        HttpPermissionControl(fields.url)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Chip("保存", false) { fields.save() }
            Chip("检查地址", false) { fields.check() }
            if (profiles.isNotEmpty()) Chip("已存配置", picking.value) { picking.value = !picking.value }
        }
        if (picking.value) FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            profiles.forEach { p -> Chip(p.name.ifBlank { p.model }, false, UseProfileAction(fields, p, picking)) }
        }
        if (fields.models.isNotEmpty()) FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            fields.models.forEach { m -> Chip(m, m == fields.model) { fields.model = m } }
        }
        fields.note?.let { Text(it, color = LocalGlassPalette.current.contentSecondary, fontSize = 12.sp) }
    }
}

@Composable
private fun VoiceInputPage(vm: SettingsViewModel) {
    val c = vm.c
    val settings by vm.settings.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    var url by remember(settings.voiceBaseUrl) { mutableStateOf(settings.voiceBaseUrl) }
    var model by remember(settings.voiceModel) { mutableStateOf(settings.voiceModel) }
    var key by remember { mutableStateOf("") }
    val hasKey by vm.observeHasKey(url.trim().trimEnd('/')).collectAsStateWithLifecycle(false)
    Section("语音转写") {
        OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text("转写接口地址") }, singleLine = true)
        OutlinedTextField(model, { model = it }, Modifier.fillMaxWidth(), label = { Text("转写模型") }, singleLine = true)
        SecretKeyField(key, { key = it }, hasKey, contextKey = "voice", onRevealSavedKey = revealVoiceKeyRef(vm))
        HttpPermissionControl(url)
        Chip("保存", false) {
            scope.launch {
                val base = url.trim().trimEnd('/')
                if (key.isNotBlank()) c.secrets.setKey(base, key.trim())
                c.settings.update { it.copy(voiceBaseUrl = base, voiceModel = model.trim()) }
                key = ""
            }
        }
    }
}

@Composable
private fun CompanionPage(vm: SettingsViewModel, onOpenPersona: (Long) -> Unit, onOpenLore: () -> Unit) {
    val settings by vm.settings.collectAsStateWithLifecycle()
    Section(vm.aiName.ifBlank { "这位 TA" }) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Chip("初始印象", false) { onOpenPersona(vm.companionId) }
            Chip("世界书设定", false, onOpenLore)
        }
    }
    val companions by vm.companions.collectAsStateWithLifecycle()
    val ta = companions.firstOrNull { it.id == vm.companionId }
    ta?.let { TaVoiceSection(it, settings) }
    SpeechPlatformSection(vm, settings)
    MessageStyleSection(vm)
    FreeTopicSection(vm)
    ta?.let { FeedVisitSection(vm, it) }
    InstantLetterSection(vm)
    PhoneStatusSection(vm, settings)
}

@Composable
private fun ChatPage(vm: SettingsViewModel, onOpenBubbleLab: () -> Unit) {
    val settings by vm.settings.collectAsStateWithLifecycle()
    Section("聊天显示") {
        ExplainedSwitch("展开语音文字", "语音消息下直接显示转写的文字", null, settings.expandVoiceText, expandVoiceTextSetter(vm))
        ExplainedSwitch("消息颜色", "消息里的颜色标记照样显示", null, settings.messageColors, messageColorsSetter(vm))
        ExplainedSwitch("富文本", "粗体、列表等格式照样显示", null, settings.messageRichText, messageRichTextSetter(vm))
        ExplainedSwitch("Token 用量", "每条回复下显示这次用掉的 token", null, settings.showTokenUsage, vm::setShowTokenUsage)
        MessageSpacingControls(settings.messageSpacing, messageSpacingSetter(vm))
        Chip("气泡实验室", false, onOpenBubbleLab)
    }
}

@Composable
private fun DataPage(vm: SettingsViewModel) {
    val c = vm.c
    val context = LocalContext.current
    val resolver = context.contentResolver
    val scope = rememberCoroutineScope()
    val palette = LocalGlassPalette.current
    val create = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        if (uri != null) vm.backup { resolver.openOutputStream(uri) }
    }
    val open = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) vm.restore { resolver.openInputStream(uri) }
    }
    val deepSeek = remember { DeepSeekImport(context, c.db, c.images) }
    var preview by remember { mutableStateOf<DeepSeekPreview?>(null) }
    var importing by remember { mutableStateOf(false) }
    val pickDeepSeek = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            try { preview = deepSeek.preview(uri, vm.companionId, vm.aiName) } catch (e: Exception) { vm.memoryMessage = e.message ?: "读不了这个文件" }
        }
    }
    val pickChatbox = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            vm.memoryMessage = try { c.imports.import(uri, vm.companionId).said() } catch (e: Exception) { e.message ?: "读不了这个文件" }
        }
    }
    preview?.let { p ->
        DeepSeekImportDialog(p, onDismiss = { preview = null }) { selected, images ->
            preview = null
            importing = true
            scope.launch {
                vm.memoryMessage = try {
                    deepSeek.run(p, selected, images, DeepSeekImportProgress(vm)::invoke).summary()
                } catch (e: Exception) { e.message ?: "导入失败" }
                importing = false
            }
        }
    }
    Section("备份与恢复") {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Chip("备份到文件", false) { if (!vm.backupBusy) create.launch("cleos-backup.zip") }
            Chip("从备份恢复", false) { if (!vm.backupBusy) open.launch(arrayOf("application/zip", "application/octet-stream")) }
            if (vm.canUndoRestore) Chip("撤销恢复", false) { vm.undoRestore() }
        }
        if (vm.backupMessage.isNotEmpty()) Text(vm.backupMessage, color = palette.contentSecondary, fontSize = 12.sp)
    }
    Section("从别的 App 搬聊天记录") {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Chip("DeepSeek 导出包", false) { if (!importing) pickDeepSeek.launch(arrayOf("application/zip")) }
            Chip("Chatbox 备份", false) { if (!importing) pickChatbox.launch(arrayOf("*/*")) }
        }
        if (vm.memoryMessage.isNotEmpty()) Text(vm.memoryMessage, color = palette.contentSecondary, fontSize = 12.sp)
    }
    val migration = remember { PhoneMigration(c.appScope, DesktopTransferFunction(c.backup)::invoke) }
    DesktopTransferSection(migration, otherBusy = vm.backupBusy || importing)
}

@Composable
private fun AboutPage() {
    val c = appContainer()
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboard.current
    val palette = LocalGlassPalette.current
    val release by c.updates.available.collectAsStateWithLifecycle()
    val diagnosticHint = remember { mutableStateOf("") }
    val diagnosticBusy = remember { mutableStateOf(false) }
    Section("更新") {
        Chip("检查更新", false) { scope.launch { runCatching { checkUpdatesForAboutPage(c.updates) } } }
        release?.let { Text("有新版本 ${it.version}", color = palette.content, fontSize = 14.sp) }
    }
    Section("工具诊断") {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton({ diagnosticBusy.value = true; scope.launch { keepCurrentDiagnostic(c, diagnosticHint, diagnosticBusy) } }, enabled = !diagnosticBusy.value) { Text("保留现场") }
            TextButton({
                scope.launch {
                    val text = reportDiagnostic(c, true)
                    if (text != null) clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("diagnostics", text)))
                    diagnosticHint.value = if (text != null) "已复制异常记录。" else "还没有记录，正常聊一次后再看。"
                }
            }) { Text("复制记录") }
            TextButton({ diagnosticBusy.value = true; scope.launch { clearCurrentDiagnostic(c, diagnosticHint, diagnosticBusy) } }, enabled = !diagnosticBusy.value) { Text("清除") }
        }
        if (diagnosticHint.value.isNotEmpty()) Text(diagnosticHint.value, color = palette.contentSecondary, fontSize = 12.sp)
    }
}
