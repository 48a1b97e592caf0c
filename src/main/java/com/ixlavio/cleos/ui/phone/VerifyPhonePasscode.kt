package com.ixlavio.cleos.ui.phone

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.TaPhoneProfile
import com.ixlavio.cleos.data.TaPhoneProfiles
import com.ixlavio.cleos.data.db.CompanionEntity

/**
 * PhoneTab's passcode check (`c.verifyPasscode`): returns true only for a positive TA id and a
 * matching passcode, after storing the verification and recording the unlock. PhoneTab unlocks the
 * navigation itself when this returns true; [nowMs] is the clock the lock screen shows.
 */
internal suspend fun AppContainer.verifyPasscode(
    screen: PhoneScreenKey,
    profile: TaPhoneProfile,
    input: String,
    resolvedTa: CompanionEntity?,
    appSettings: AppSettings?,
    nowMs: Long,
): Boolean {
    // Non-positive ids skip verifyPasscode, so they never unlock or write anything.
    return if (screen.taId > 0 && profile.verifyPasscode(input)) {
        // PhoneTab's clock restarts when the stored verification time changes.
        val verifiedStamp = System.currentTimeMillis()
        settings.update { s ->
            s.copy(
                taPhones = s.taPhones.toMutableMap().apply {
                    // Reads the profile from current settings, not the captured one.
                    this[screen.taId.toString()] = TaPhoneProfiles.forTa(s.taPhones, screen.taId)
                        .markPasscodeVerified(verifiedStamp)
                }
            )
        }
        resolvedTa?.let { ta ->
            val taName = ta.name.trim().ifEmpty { "TA" }
            // Blank names fall back to fixed labels.
            val userName = appSettings?.userName?.trim()?.takeIf { it.isNotEmpty() } ?: "对方"
            worldActivity.recordPublic(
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
