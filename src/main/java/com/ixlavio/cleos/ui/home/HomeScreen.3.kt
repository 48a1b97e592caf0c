package com.ixlavio.cleos.ui.home

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.PinnedCard
import com.ixlavio.cleos.data.db.CompanionEntity
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Click handlers for the home tab's pinned-event, avatar, naming and dating actions.

private fun onPinnedEvent(
    scope: CoroutineScope,
    c: AppContainer,
    ta: CompanionEntity,
    pinned: PinnedCard,
    event: String,
) {
    // This uses the caller's scope, not the app scope as the other handlers do, so the add is
    // cancelled if that scope ends first.
    scope.launch { addPinnedEvent(c, ta, pinned, event) }
}

private fun onPickMeForTaAvatar(
    ta: CompanionEntity,
    s: AppSettings,
    menuFor: MutableState<Who?>,
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pickingFor: MutableState<AvatarRequest?>,
) {
    // Every menu action clears menuFor first, so the menu closes whether it picks or resets.
    menuFor.value = null
    pick(picker, pickingFor, Who.MeForTa, ta, s.userAvatar)
}

// Saving with no file resets the avatar.
private fun onResetMeForTaAvatar(
    ta: CompanionEntity,
    s: AppSettings,
    menuFor: MutableState<Who?>,
    c: AppContainer,
    avatarProblem: MutableState<String?>,
) {
    menuFor.value = null
    saveAvatar(c, avatarProblem, avatarRequest(Who.MeForTa, ta, s.userAvatar), null)
}

private fun onPickMeAvatar(
    ta: CompanionEntity,
    s: AppSettings,
    menuFor: MutableState<Who?>,
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pickingFor: MutableState<AvatarRequest?>,
) {
    menuFor.value = null
    pick(picker, pickingFor, Who.Me, ta, s.userAvatar)
}

private fun onResetMeAvatar(
    ta: CompanionEntity,
    s: AppSettings,
    menuFor: MutableState<Who?>,
    c: AppContainer,
    avatarProblem: MutableState<String?>,
) {
    menuFor.value = null
    saveAvatar(c, avatarProblem, avatarRequest(Who.Me, ta, s.userAvatar), null)
}

private fun onPickAiAvatar(
    ta: CompanionEntity,
    s: AppSettings,
    menuFor: MutableState<Who?>,
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pickingFor: MutableState<AvatarRequest?>,
) {
    menuFor.value = null
    pick(picker, pickingFor, Who.Ai, ta, s.userAvatar)
}

private fun onResetAiAvatar(
    ta: CompanionEntity,
    s: AppSettings,
    menuFor: MutableState<Who?>,
    c: AppContainer,
    avatarProblem: MutableState<String?>,
) {
    menuFor.value = null
    saveAvatar(c, avatarProblem, avatarRequest(Who.Ai, ta, s.userAvatar), null)
}

// Closes the crop step and stores the cropped bitmap in the app scope, so it outlives the screen.
private fun onCropped(
    c: AppContainer,
    cropping: MutableState<Pair<AvatarRequest, Uri>?>,
    request: AvatarRequest,
    avatarProblem: MutableState<String?>,
    bitmap: Bitmap,
) {
    cropping.value = null
    c.appScope.launch { saveCroppedAvatar(c, bitmap, request, avatarProblem) }
}

private fun onNamed(
    c: AppContainer,
    naming: MutableState<Who?>,
    who: Who,
    ta: CompanionEntity,
    name: String,
) {
    naming.value = null
    // The name dialog closes at once. The rename runs in the app scope, so it still finishes after
    // the home tab leaves the screen.
    c.appScope.launch { rename(who, c, ta, name) }
}

private fun onDateCleared(
    c: AppContainer,
    dating: MutableState<Boolean>,
    ta: CompanionEntity,
) {
    // The date dialog closes before the clear is launched, without waiting for the store.
    dating.value = false
    c.appScope.launch { clearDate(c, ta) }
}

// The picked date is stored as an epoch day.
private fun onDatePicked(
    c: AppContainer,
    dating: MutableState<Boolean>,
    ta: CompanionEntity,
    picked: LocalDate,
) {
    dating.value = false
    // For example, 1970-01-01 gives 0 and 2000-01-01 gives 10957.
    val day = picked.toEpochDay()
    // The app scope keeps the write going after the screen is gone.
    c.appScope.launch { setDate(c, ta, day) }
}
