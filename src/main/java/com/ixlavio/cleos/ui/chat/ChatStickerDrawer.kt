package com.ixlavio.cleos.ui.chat

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixlavio.cleos.data.db.StickerEntity
import com.ixlavio.cleos.ui.common.appContainer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The chat tab's sticker drawer: a tap sends the sticker into the conversation; importing, naming and
 * renaming go through [vm]'s draft ([StickerSaver]), which outlives the drawer.
 */
@Composable
internal fun ChatStickerDrawer(vm: ChatViewModel, enabled: Boolean, onProblem: (String) -> Unit) {
    val c = appContainer()
    val scope = rememberCoroutineScope()
    val stickers by c.stickers.all.collectAsStateWithLifecycle(emptyList())
    var deleting by remember { mutableStateOf<StickerEntity?>(null) }
    var busy by remember { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch {
            busy = true
            try {
                vm.stickerProblem = null
                vm.stickerDraft = StickerDraft.New(c.stickers.import_(uri))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onProblem(e.message ?: "这张图用不了")
            } finally {
                busy = false
            }
        }
    }
    StickerDrawer(
        stickers = stickers,
        onSend = vm::sendSticker,
        onImportSticker = { launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
        onEditSticker = RenameStickerRef(vm),
        onRequestDelete = { deleting = it },
        enabled = enabled && !busy,
    )
    vm.stickerDraft?.let { draft ->
        StickerDialog(
            draft = draft,
            problem = vm.stickerProblem,
            onSave = { name, description ->
                if (!busy) {
                    busy = true
                    // The app scope lets a save finish when the drawer closes meanwhile.
                    c.appScope.launch {
                        try {
                            StickerSaver(draft, vm, name, description)(this)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            vm.stickerProblem = e.message ?: "表情包没保存，请再试一次"
                        } finally {
                            busy = false
                        }
                    }
                }
            },
            onDismiss = {
                if (!busy) {
                    (draft as? StickerDraft.New)?.let { c.stickers.discard(it.picked) }
                    vm.stickerDraft = null
                    vm.stickerProblem = null
                }
            },
        )
    }
    deleting?.let { target -> ConfirmStickerDelete(target, { deleting = null }, onProblem) }
}
