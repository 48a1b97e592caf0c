/*
 * Wraps the arguments of launchPicker in a no-argument callable that can be passed wherever a ()
 * -> Unit is expected. The three Long values are fixed when the object is built. The state holders
 * are shared objects, so any change launchPicker makes to them is seen by everyone else who holds
 * them.
 */
package com.ixlavio.cleos.ui.phone

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixlavio.cleos.data.db.WorldAlbumPhotoEntity

private class LaunchPickerAction(
    private val ownerId: Long,
    private val ownerCreatedAt: Long,
    private val revision: Long,
    private val picker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val importing: MutableState<Boolean>,
    private val photos: State<List<WorldAlbumPhotoEntity>>,
    private val pickerOwner: MutableState<Long>,
    private val pickerCreated: MutableState<Long>,
    private val pickerRevision: MutableState<Long>,
) : () -> Unit {
    /**
     * Each call passes the same captured arguments in the order they are declared. The owner and
     * revision values stay as they were at construction, even if the caller's own values have
     * changed since.
     */
    override fun invoke() = launchPicker(
        ownerId,
        ownerCreatedAt,
        revision,
        picker,
        importing,
        photos,
        pickerOwner,
        pickerCreated,
        pickerRevision,
    )
}
