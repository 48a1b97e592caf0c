package com.ixlavio.cleos.ui.chat

import android.net.Uri

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.TaPhoneProfiles

// Imports a picked image as the TA's Listen Together background
// (listenCustomBackground). The replaced file is only deleted after the
// new reference has been committed to settings.
suspend fun setListenBackground(container: AppContainer, uri: Uri, taId: Long) {
    // If the import throws or gives no file, return before settings change, keeping the current
    // background.
    val saved = runCatching { container.images.`import`(uri, 2048, "listen-bg-").file }.getOrNull() ?: return
    var oldFile: String? = null
    container.settings.update { cur ->
        val prev = TaPhoneProfiles.forTa(cur.taPhones, taId)
        // Captured inside the update so it holds the path that this write actually replaced.
        oldFile = prev.listenCustomBackground
        val updated = prev.setListenCustomBackground(saved)
        cur.copy(taPhones = cur.taPhones + (taId.toString() to updated))
    }
    // Skip the delete when the path is unchanged, otherwise the image just saved would be removed.
    oldFile?.takeIf { it != saved }?.let { container.images.delete(listOf(it)) }
}
