/*
 * Stores under key "-1" the profile forTa returns for id -1, with soundEnabled forced to true, as
 * a suspending function value run with a coroutine scope.
 */
package com.ixlavio.cleos.ui.phone

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.TaPhoneProfiles
import kotlinx.coroutines.CoroutineScope

private class ResetTaProfileLambda(
    private val c: AppContainer
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        c.settings.update { s ->
            val defaultProfile = TaPhoneProfiles.forTa(s.taPhones, -1L)
                .copy(soundEnabled = true)
            s.copy(
                taPhones = s.taPhones.toMutableMap().apply {
                    // Key "-1" is the same slot updateProfile writes for my own phone's profile.
                    this["-1"] = defaultProfile
                }
            )
        }
    }
}
