package com.ixlavio.cleos.ui.home

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.FavoriteEntity
import com.ixlavio.cleos.data.db.LetterEntity
import com.ixlavio.cleos.data.db.MemoryEntity
import com.ixlavio.cleos.data.db.MessageUsageRow
import com.ixlavio.cleos.glass.Backdrop
import com.ixlavio.cleos.glass.GlassIconButton
import com.ixlavio.cleos.ui.common.GlassTopBar
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readSettings(settings: State<AppSettings>) = settings.value

private fun readCompanions(companions: State<List<CompanionEntity>>) = companions.value

private fun readCurrent(current: State<CompanionEntity>) = current.value

private fun readFirstSaid(firstSaid: State<Long>) = firstSaid.value

private fun readSaid(said: State<Int>) = said.value

private fun readLetters(letters: State<List<LetterEntity>>) = letters.value

private fun readNow(now: State<Long>) = now.value

private fun readRemembered(remembered: State<List<MemoryEntity>>) = remembered.value

private fun readFavoriteEntries(favoriteEntries: State<List<FavoriteEntity>>) = favoriteEntries.value

private fun readUsageRows(usageRows: State<List<MessageUsageRow>>) = usageRows.value

private fun readPickingFor(pickingFor: MutableState<AvatarRequest?>) = pickingFor.value

private fun setPickingFor(pickingFor: MutableState<AvatarRequest?>, request: AvatarRequest) {
    pickingFor.value = request
}

private fun readCropping(cropping: MutableState<Pair<AvatarRequest, Uri>?>) = cropping.value

private fun setCropping(cropping: MutableState<Pair<AvatarRequest, Uri>?>, pair: Pair<AvatarRequest, Uri>) {
    cropping.value = pair
}

private fun readAvatarProblem(avatarProblem: MutableState<String?>) = avatarProblem.value

internal fun setAvatarProblem(avatarProblem: MutableState<String?>, s: String) {
    avatarProblem.value = s
}

private fun readMenuFor(menuFor: MutableState<Who?>) = menuFor.value

private fun setMenuFor(menuFor: MutableState<Who?>, who: Who) {
    menuFor.value = who
}

private fun readNaming(naming: MutableState<Who?>) = naming.value

private fun setNaming(naming: MutableState<Who?>, who: Who) {
    naming.value = who
}

private fun readDating(dating: MutableState<Boolean>) = dating.value

private fun setDating(dating: MutableState<Boolean>, z: Boolean) {
    dating.value = z
}

internal fun readTaRowExpanded(taRowExpanded: MutableState<Boolean>) = taRowExpanded.value

internal fun setTaRowExpanded(taRowExpanded: MutableState<Boolean>, z: Boolean) {
    taRowExpanded.value = z
}

private fun readConfirmingDeleteTa(confirmingDeleteTa: MutableState<CompanionEntity?>) = confirmingDeleteTa.value

private fun setConfirmingDeleteTa(confirmingDeleteTa: MutableState<CompanionEntity?>, entity: CompanionEntity?) {
    confirmingDeleteTa.value = entity
}

private fun readShowTaRow(showTaRow: State<Boolean>) = showTaRow.value

// The row stays visible while expanded or while its collapse animation is still running.
private fun isTaRowVisible(taRowProgressState: State<*>, taRowExpanded: MutableState<Boolean>): Boolean =
    readTaRowExpanded(taRowExpanded) || ((taRowProgressState.value as Float) > 0.001f)

private fun pickAvatar(picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>, pickingFor: MutableState<AvatarRequest?>, who: Who, ta: CompanionEntity?, s: String) {
    // The request is stored before launching, because the picker only returns a Uri (or null when
    // cancelled) and carries no record of whose avatar it was.
    setPickingFor(pickingFor, avatarRequest(who, ta, s))
    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

private fun saveAvatar(c: AppContainer, avatarProblem: MutableState<String?>, request: AvatarRequest, file: String) {
    // Launched on the container's appScope rather than a composition scope.
    c.appScope.launch {
        try {
            setAvatar(c, request, file)
        } catch (e: CancellationException) {
            // Coroutine cancellation must keep propagating; it is not a save failure, so the file
            // is kept and no error is shown.
            throw e
        } catch (e: Exception) {
            // Any other failure deletes the written file before reporting, so a failed save leaves
            // no stray avatar behind. When the exception has no message, a fixed fallback text is
            // shown instead.
            c.companions.discardAvatar(file)
            setAvatarProblem(avatarProblem, e.message ?: "头像没能保存，请重新选择")
        }
    }
}

@Composable
internal fun BoxScope.homeTabGlassPage(pageScroll: ScrollState, scope: CoroutineScope, taRowExpanded: MutableState<Boolean>, onOpenSettings: () -> Unit, page: Backdrop) {
    // Expanding the row scrolls the page back to the top so it comes into view.
    val onTaRowToggle = remember(pageScroll, scope) {
        {
            // The current value is read at click time, so this remembered lambda stays correct
            // even though taRowExpanded is not one of its keys.
            val next = !readTaRowExpanded(taRowExpanded)
            setTaRowExpanded(taRowExpanded, next)
            // Only expanding scrolls, and only when the page is not already at the top. Collapsing
            // leaves the scroll position alone.
            if (next && pageScroll.value > 0) {
                scope.launch {
                    pageScroll.animateScrollTo(0)
                }
            }
        }
    }
    GlassTopBar(
        title = "我们",
        backdrop = page,
        trailing = {
            GlassIconButton(
                icon = Icons.Rounded.Settings,
                contentDescription = "设置",
                onClick = onOpenSettings,
                backdrop = page
            )
        },
        onTitleClick = onTaRowToggle,
        modifier = Modifier.appleIridescentPillBorder(readTaRowExpanded(taRowExpanded))
    )

}
