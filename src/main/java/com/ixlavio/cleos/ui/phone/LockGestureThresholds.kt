package com.ixlavio.cleos.ui.phone

import kotlin.math.abs

// Unlocks when the upward pull passes the threshold, or when a shorter pull ends in a fast upward flick.
fun shouldUnlockFromDrag(
    dragOffsetPx: Float,
    velocityYPxPerSec: Float,
    thresholdPx: Float,
    minFlickPx: Float,
    velocityThresholdPxPerSec: Float,
): Boolean {
    // Upward drags give negative offsets and velocities, so pulled is positive when moving up.
    val pulled = -dragOffsetPx
    if (pulled >= thresholdPx) return true
    return pulled >= minFlickPx && velocityYPxPerSec <= -velocityThresholdPxPerSec
}

// Dismisses when the horizontal swipe passes the threshold, or when a shorter swipe is flicked
// fast enough in the direction it is already moving.
fun shouldDismissNotificationSwipe(
    offsetXPx: Float,
    velocityXPxPerSec: Float,
    thresholdPx: Float,
    minFlickPx: Float,
    velocityThresholdPxPerSec: Float,
): Boolean {
    val distance = abs(offsetXPx)
    if (distance >= thresholdPx) return true
    // Positive only when offset and velocity share a sign; zero in either fails, so a swipe flung
    // back toward its start never dismisses.
    val directionMatchesVelocity = offsetXPx * velocityXPxPerSec > 0f
    return distance >= minFlickPx &&
        directionMatchesVelocity &&
        abs(velocityXPxPerSec) >= velocityThresholdPxPerSec
}
