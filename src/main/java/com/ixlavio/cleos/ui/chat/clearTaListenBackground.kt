/*
 * Clears one Ta's listen-together custom background in settings, then deletes the image it used.
 */
package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.TaPhoneProfiles

/** 移除[一起听]专属自定义背景图，并删除原图片文件。 */
suspend fun clearTaListenBackground(c: AppContainer, taId: Long) {
    // Captured inside the update lambda, so the file is deleted only after the update call
    // returns.
    var oldFile: String? = null
    c.settings.update { cur ->
        val tp = TaPhoneProfiles.forTa(cur.taPhones, taId)
        oldFile = tp.listenCustomBackground
        val updated = tp.setListenCustomBackground(null)
        cur.copy(taPhones = cur.taPhones + (taId.toString() to updated))
    }
    oldFile?.let { c.images.delete(listOf(it)) }
}
