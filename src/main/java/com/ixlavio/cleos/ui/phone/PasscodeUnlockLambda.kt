package com.ixlavio.cleos.ui.phone

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.TaPhoneProfile
import com.ixlavio.cleos.data.TaPhoneProfiles
import com.ixlavio.cleos.data.db.CompanionEntity

/**
 * Returns true only for a positive TA id and a matching passcode.
 */
private class PasscodeUnlockLambda(
    private val screen: PhoneScreenKey,
    private val profile: TaPhoneProfile,
    private val c: AppContainer,
    private val phoneNav: PhoneNavigationModel,
    private val resolvedTa: CompanionEntity?,
    private val nowMs: MutableState<Long>,
    private val settingsState: State<AppSettings?>
) : suspend (String) -> Boolean {
    override suspend fun invoke(input: String): Boolean {
        // Non-positive ids skip verifyPasscode, so they never unlock or write anything.
        return if (screen.taId > 0 && profile.verifyPasscode(input)) {
            // One stamp feeds both the UI clock and the stored verification.
            val verifiedStamp = System.currentTimeMillis()
            nowMs.value = verifiedStamp
            c.settings.update { s ->
                s.copy(
                    taPhones = s.taPhones.toMutableMap().apply {
                        // Reads the profile from current settings, not the captured one.
                        this[screen.taId.toString()] = TaPhoneProfiles.forTa(s.taPhones, screen.taId)
                            .markPasscodeVerified(verifiedStamp)
                    }
                )
            }
            phoneNav.unlock(screen.taId)
            resolvedTa?.let { ta ->
                val taName = ta.name.trim().ifEmpty { "TA" }
                // Blank names fall back to fixed labels.
                val userName = settingsState.value?.userName?.trim()?.takeIf { it.isNotEmpty() } ?: "对方"
                c.worldActivity.recordPublic(
                    actorId = 0L,
                    actorName = userName,
                    kind = "phone_unlock",
                    summary = "用密码解锁了${taName}的手机",
                    dedupWindowMs = 5 * 60 * 1000L
                )
            }
            true
        } else false
    }
}
