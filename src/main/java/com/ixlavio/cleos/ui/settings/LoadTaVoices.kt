/*
 * Fetches the voice list for the given service into Compose state and drops voices with repeated
 * ids. On failure it sets an error message, and the listing flag is cleared when it finishes
 * either way.
 */
package com.ixlavio.cleos.ui.settings

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.ai.VoiceOption
import com.ixlavio.cleos.ai.VoiceService
import com.ixlavio.cleos.data.AppSettings
import kotlinx.coroutines.CancellationException

internal suspend fun loadTaVoices(
    container: AppContainer,
    settings: AppSettings,
    service: VoiceService,
    voices: MutableState<List<VoiceOption>>,
    result: MutableState<String?>,
    listing: MutableState<Boolean>,
) {
    try {
        // distinctBy keeps the first voice seen for each id.
        voices.value = container.speaker.voices(settings, service).distinctBy { voice -> voice.id }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        result.value = "没有读到音色列表，请检查共用平台的 Key 或稍后重试。"
    } finally {
        listing.value = false
    }
}
