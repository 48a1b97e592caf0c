/*
 * Wires the group chat sticker drawer to its dialogs. Picking an image from the system photo
 * picker imports it as a new draft, and choosing a sticker to edit opens an edit draft; either
 * draft opens a naming dialog that saves or edits the sticker. A confirm dialog handles deletes.
 * While an import or a save is running, the drawer is disabled. Saves and deletes run in
 * c.appScope, so they can keep going after the drawer leaves composition. A mounted flag shared
 * with the dispose handler decides who discards an imported image that was never saved.
 */
package com.ixlavio.cleos.ui.chat

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.ixlavio.cleos.data.db.StickerEntity
import com.ixlavio.cleos.ui.common.appContainer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

// 群聊表情包抽屉：导入、命名、编辑、删除表情包的接线。
@Composable
fun GroupStickerDrawer(
    stickers: List<StickerEntity>,
    enabled: Boolean,
    onSend: (StickerEntity) -> Unit,
    onProblem: (String) -> Unit,
) {
    val c = appContainer()
    val scope = rememberCoroutineScope()
    // 草稿非空时弹出命名对话框。
    val importDraftState = remember { mutableStateOf<StickerDraft?>(null) }
    var importDraft by importDraftState
    var importProblem by remember { mutableStateOf<String?>(null) }
    var deleting by remember { mutableStateOf<StickerEntity?>(null) }
    // 保存中不许关闭对话框，也停用抽屉。
    val draftSavingState = remember { mutableStateOf(false) }
    var draftSaving by draftSavingState
    var importing by remember { mutableStateOf(false) }
    // 抽屉离场后，由保存收尾负责丢弃未入库的新图。
    val mounted = remember { booleanArrayOf(true) }
    DisposableEffect(Unit) {
        onDispose {
            mounted[0] = false
            // 没在保存时，离场直接丢弃新导入的图。
            if (!draftSavingState.value) {
                (importDraftState.value as? StickerDraft.New)?.let { c.stickers.discard(it.picked) }
            }
        }
    }

    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri != null) {
                // This runs in the composition scope, so leaving the drawer cancels the import;
                // rethrowing the CancellationException keeps that from being reported as a
                // problem.
                scope.launch {
                    importing = true
                    try {
                        importDraft = StickerDraft.New(c.stickers.import_(uri))
                        // Clears any error left from an earlier draft so the new dialog opens
                        // clean.
                        importProblem = null
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        onProblem(e.message ?: "这张图用不了")
                    } finally {
                        importing = false
                    }
                }
            }
        }
    StickerDrawer(
        stickers = stickers,
        onSend = onSend,
        onImportSticker = {
            launcher.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
            )
        },
        onEditSticker = {
            importDraft = StickerDraft.Edit(it)
            importProblem = null
        },
        onRequestDelete = { deleting = it },
        enabled = enabled && !importing && !draftSaving,
    )
    // The dialog shows only while a draft exists; setting importDraft to null closes it.
    importDraft?.let { draft ->
        StickerDialog(
            draft = draft,
            problem = importProblem,
            onSave = { name, description ->
                if (!draftSaving) {
                    draftSaving = true
                    // Runs in the app scope so the save finishes even if the drawer is disposed
                    // midway.
                    c.appScope.launch {
                        var saved = false
                        try {
                            // add and edit return an error string, or null on success, so null is
                            // the only case counted as saved.
                            importProblem = when (draft) {
                                is StickerDraft.New -> c.stickers.add(draft.picked, name, description)
                                is StickerDraft.Edit -> c.stickers.edit(draft.sticker.id, name, description)
                            }
                            saved = importProblem == null
                            // Closes the dialog only if it still shows this same draft.
                            if (importProblem == null && importDraft == draft) importDraft = null
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            importProblem = e.message ?: "表情包没保存，请再试一次"
                        } finally {
                            draftSaving = false
                            // Disposal skipped the discard while this save ran, so the picked
                            // image is discarded here if the save did not succeed and the drawer has left.
                            if (!mounted[0] && !saved) (draft as? StickerDraft.New)?.let { c.stickers.discard(it.picked) }
                        }
                    }
                }
            },
            onDismiss = {
                if (!draftSaving) {
                    (importDraft as? StickerDraft.New)?.let { c.stickers.discard(it.picked) }
                    importDraft = null
                    importProblem = null
                }
            },
        )
    }
    deleting?.let { target -> ConfirmStickerDelete(target, { deleting = null }, onProblem) }
}

/** Asks before deleting [target]; the delete runs in the app scope and a failure goes to [onProblem]. */
@Composable
internal fun ConfirmStickerDelete(target: StickerEntity, onClose: () -> Unit, onProblem: (String) -> Unit) {
    val c = appContainer()
    DeleteStickerDialog(
        sticker = target,
        onConfirm = {
            onClose()
            c.appScope.launch {
                try {
                    // Any exception other than cancellation goes to onProblem, with a fallback
                    // text when it has no message.
                    c.stickers.delete(target.id)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    onProblem(e.message ?: "表情包没删除，请再试一次")
                }
            }
        },
        onDismiss = onClose,
    )
}
