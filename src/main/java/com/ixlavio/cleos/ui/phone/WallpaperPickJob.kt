/*
 * Imports a picked image as the phone wallpaper, then updates the wallpaper state, the pending
 * list and the preview. A failure turns into a problem message, and the busy flag is cleared
 * however run ends.
 */
package com.ixlavio.cleos.ui.phone

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer
import java.util.concurrent.CancellationException

internal class WallpaperPickJob(
    private val c: AppContainer,
    private val uri: Uri,
    private val wallpaper: MutableState<String>,
    private val pendingCreated: MutableState<List<String>>,
    private val onPreviewChange: (String, Int, String) -> Unit,
    private val themeIndex: MutableIntState,
    private val signature: MutableState<String>,
    private val problem: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            val stored = c.images.`import`(uri, 2048, "phone-wp-")
            wallpaper.value = stored.file
            // Track the new file as pending so a cancel can clean it up, then
            // refresh the preview.
            pendingCreated.value = pendingCreated.value + stored.file
            pushPreview(onPreviewChange, wallpaper, themeIndex, signature, stored.file)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Uses the exception's message when there is one, otherwise a fixed fallback text.
            problem.value = e.message ?: "壁纸未能保存，请换一张再试"
        } finally {
            busy.value = false
        }
    }
}
