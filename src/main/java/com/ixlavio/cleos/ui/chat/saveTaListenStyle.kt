/*
 * Saves a Ta's listen-together theme and frames into taPhones, keyed by the Ta id as a string.
 */
package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.TaPhoneProfiles

/** 持久化为该 Ta 切换[一起听]播放器风格。 */
suspend fun saveTaListenStyle(
    c: AppContainer,
    taId: Long,
    theme: String?,
    userFrame: String?,
    taFrame: String?,
) {
    c.settings.update { cur ->
        val tp = TaPhoneProfiles.forTa(cur.taPhones, taId)
            .let { it.setListenTogetherStyle(theme ?: it.listenTogetherTheme, userFrame ?: it.listenTogetherUserFrame, taFrame ?: it.listenTogetherTaFrame) }
        cur.copy(taPhones = cur.taPhones + (taId.toString() to tp))
    }
}
