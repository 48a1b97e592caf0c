/*
 * Persists a companion's voice choice. On success it stores the returned value as the expected
 * choice and reports that the voice was saved. The saving flag is cleared in every outcome.
 */
package com.ixlavio.cleos.ui.settings

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.db.CompanionEntity
import kotlinx.coroutines.CancellationException

internal suspend fun saveTaVoiceChoice(
    container: AppContainer,
    id: Long,
    entity: CompanionEntity,
    before: String,
    targetScope: String,
    value: String?,
    expected: MutableState<String>,
    result: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        val saved = container.companions.setVoiceChoice(
            id,
            entity.createdAt,
            before,
            targetScope,
            value,
        )
        // The value the repository returns, not the requested value, becomes the expected choice.
        expected.value = saved
        result.value = "音色已保存"
    } catch (e: CancellationException) {
        throw e
    } catch (e: IllegalStateException) {
        result.value = e.message
    } catch (e: IllegalArgumentException) {
        result.value = e.message
    } catch (e: Exception) {
        result.value = "音色没有保存，请稍后重试"
    } finally {
        saving.value = false
    }
}
