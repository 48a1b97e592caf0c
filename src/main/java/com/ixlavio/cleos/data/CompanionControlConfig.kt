/*
 * Serializable companion settings that pair a master switch with per-feature toggles, package-name
 * sets and numeric limits. normalized() returns a copy with the limits clamped and the package
 * sets cleaned. The two action builders and enabledFeatureCount all read the same toggles, and
 * each returns an empty or zero result when masterEnabled is false, whatever the individual flags
 * say.
 */
package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

@Serializable
data class CompanionControlConfig(
    val masterEnabled: Boolean = false,

    val screenTreeEnabled: Boolean = false,
    val screenshotEnabled: Boolean = false,
    val coBrowseOverlayEnabled: Boolean = false,
    val overlayBubbleEnabled: Boolean = false,
    val softLockOverlayEnabled: Boolean = false,
    val navControlEnabled: Boolean = false,
    val hardLockScreenEnabled: Boolean = false,

    val notificationAwareEnabled: Boolean = false,
    val notificationWhitelist: Set<String> = emptySet(),
    val ambientCheckInEnabled: Boolean = false,
    val hapticFeedbackEnabled: Boolean = true,
    val pauseAudioOnLock: Boolean = true,

    val wallpaperEnabled: Boolean = false,
    val brightnessDndEnabled: Boolean = false,
    val appLauncherEnabled: Boolean = false,
    val guardedApps: Set<String> = emptySet(),
    val activityStepsEnabled: Boolean = false,

    val interventionCooldownMinutes: Int = 10,
    val maxLockMinutes: Int = 10,
    val bingeMinutesThreshold: Int = 35,
    val darkLuxThreshold: Float = 5f,
    val exemptApps: Set<String> = emptySet(),
) {
    /**
     * Out-of-range numbers are clamped to fixed bounds. For example, maxLockMinutes 45 becomes 30
     * and 0 becomes 1, while darkLuxThreshold 0.5 becomes 1.
     */
    fun normalized(): CompanionControlConfig = copy(
        notificationWhitelist = cleanPackages(notificationWhitelist),
        guardedApps = cleanPackages(guardedApps),
        interventionCooldownMinutes = interventionCooldownMinutes.coerceIn(1, 120),
        maxLockMinutes = maxLockMinutes.coerceIn(1, 30),
        bingeMinutesThreshold = bingeMinutesThreshold.coerceIn(10, 180),
        darkLuxThreshold = darkLuxThreshold.coerceIn(1f, 30f),
        exemptApps = cleanPackages(exemptApps),
    )

    /**
     * Some toggles add two actions each, and coBrowseOverlayEnabled adds none here. Actions appear
     * in the order of the checks below.
     */
    fun screenToolActions(): List<String> {
        if (!masterEnabled) return emptyList()
        return buildList {
            if (screenTreeEnabled) add("read_ui")
            if (screenshotEnabled) add("screenshot")
            if (overlayBubbleEnabled) {
                add("island_bubble")
                add("sticky_note")
            }
            if (softLockOverlayEnabled) add("lock_overlay")
            if (navControlEnabled) {
                add("go_home")
                add("go_back")
            }
            if (hardLockScreenEnabled) add("lock_screen")
        }
    }

    fun deviceToolActions(): List<String> {
        if (!masterEnabled) return emptyList()
        return buildList {
            if (notificationAwareEnabled) add("notifications")
            // Either toggle adds a single "ambient_steps" entry, even when both are true.
            if (ambientCheckInEnabled || activityStepsEnabled) add("ambient_steps")
            // hapticFeedbackEnabled defaults to true, so a config with only masterEnabled set
            // returns ["vibrate"].
            if (hapticFeedbackEnabled) add("vibrate")
            if (wallpaperEnabled) {
                add("set_wallpaper")
                add("restore_wallpaper")
            }
            if (brightnessDndEnabled) add("eye_care")
            if (appLauncherEnabled) {
                add("list_apps")
                add("launch_app")
            }
        }
    }

    /**
     * Counts 13 toggles, so the result ranges from 0 to 13. hapticFeedbackEnabled and
     * pauseAudioOnLock are not counted, so the count can differ from the number of actions
     * returned.
     */
    fun enabledFeatureCount(): Int {
        if (!masterEnabled) return 0
        return listOf(
            screenTreeEnabled,
            screenshotEnabled,
            coBrowseOverlayEnabled,
            overlayBubbleEnabled,
            softLockOverlayEnabled,
            navControlEnabled,
            hardLockScreenEnabled,
            notificationAwareEnabled,
            ambientCheckInEnabled,
            wallpaperEnabled,
            brightnessDndEnabled,
            appLauncherEnabled,
            activityStepsEnabled,
        ).count { it }
    }

    /**
     * Entries are trimmed before distinct, so {" a", "a", " "} becomes {"a"}. At most the first 80
     * distinct entries, in the set's iteration order, are kept.
     */
    private fun cleanPackages(pkgs: Set<String>): Set<String> =
        pkgs.asSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .take(80)
            .toSet()
}
