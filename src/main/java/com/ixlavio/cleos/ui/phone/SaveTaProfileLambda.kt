package com.ixlavio.cleos.ui.phone

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.TaPhoneProfile
import kotlinx.coroutines.CoroutineScope

private class SaveTaProfileLambda(
    private val c: AppContainer,
    private val updated: TaPhoneProfile
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        c.settings.update { s ->
            s.copy(
                taPhones = s.taPhones.toMutableMap().apply {
                    // Writes under the same "-1" key that reset uses, storing the normalized
                    // profile, not the one passed in.
                    this["-1"] = updated.normalized()
                }
            )
        }
    }
}
