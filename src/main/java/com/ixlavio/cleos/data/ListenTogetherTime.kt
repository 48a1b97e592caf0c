/*
 * Formats second counts as clock text or whole minutes, clamping negatives to zero.
 */
package com.ixlavio.cleos.data

object ListenTogetherTime {
    fun formatClock(totalSeconds: Long): String {
        val s = totalSeconds.coerceAtLeast(0)
        val h = s / 3600
        val m = s % 3600 / 60
        val sec = s % 60
        // Hours appear only when nonzero: 3725 gives 1:02:05, while 125 gives 02:05.
        return if (h > 0) {
            "%d:%02d:%02d".format(h, m, sec)
        } else {
            "%02d:%02d".format(m, sec)
        }
    }

    fun formatMinutes(totalSeconds: Long): String {
        val minutes = totalSeconds.coerceAtLeast(0) / 60
        return "$minutes 分钟"
    }

    fun formatReadable(totalSeconds: Long): String = formatMinutes(totalSeconds)
}
