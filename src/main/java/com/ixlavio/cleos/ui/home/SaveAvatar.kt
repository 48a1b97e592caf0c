package com.ixlavio.cleos.ui.home

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import com.ixlavio.cleos.AppContainer

import java.util.concurrent.CancellationException

/**
 * 保存裁剪好的头像并绑给 [request] 指定的一方。
 *
 * 失败时弃掉已存下的图，并把问题写进 [avatarProblem]。
 */
suspend fun saveAvatar(
    container: AppContainer,
    bitmap: Bitmap,
    request: AvatarRequest,
    avatarProblem: MutableState<String>,
) {
    // This stays null when saving the image itself throws.
    var file: String? = null
    try {
        file = container.images.save(bitmap, "avatar-")
        setAvatar(container, request, file)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Discards whatever image was already written, so a failed bind leaves no leftover file.
        container.companions.discardAvatar(file)
        avatarProblem.value = e.message ?: "头像没能保存，请重新选择"
    }
}
