package com.ixlavio.cleos.data

import kotlin.math.abs

/** Clears the background of a bubble picture: the region around the tapped pixel (or the borders) that shares its colour. */
object BubbleBackgroundRemoval {
    /**
     * [pixels] are ARGB, row-major with stride [width]. The fill starts at pixel index [seed], or
     * at every border pixel when it is null, and spreads to 4-neighbours whose colour differs from
     * the start colour by at most [tolerance] in each channel; those pixels become transparent.
     */
    fun remove(pixels: IntArray, width: Int, height: Int, seed: Int?, tolerance: Int): IntArray {
        val result = pixels.copyOf()
        if (width <= 0 || height <= 0 || pixels.size < width * height) return result
        val starts = if (seed != null && seed in 0 until width * height) listOf(seed) else
            ((0 until width).flatMap { listOf(it, (height - 1) * width + it) } +
                (0 until height).flatMap { listOf(it * width, it * width + width - 1) }).distinct()
        val seen = BooleanArray(width * height)
        val stack = ArrayDeque<Int>()
        for (start in starts) {
            if (seen[start]) continue
            val reference = pixels[start]
            stack.addLast(start)
            seen[start] = true
            while (stack.isNotEmpty()) {
                val at = stack.removeLast()
                result[at] = 0
                val x = at % width
                val y = at / width
                for (next in intArrayOf(if (x > 0) at - 1 else -1, if (x < width - 1) at + 1 else -1,
                    if (y > 0) at - width else -1, if (y < height - 1) at + width else -1)) {
                    if (next >= 0 && !seen[next] && close(pixels[next], reference, tolerance)) {
                        seen[next] = true
                        stack.addLast(next)
                    }
                }
            }
        }
        return result
    }

    private fun close(a: Int, b: Int, tolerance: Int): Boolean =
        (0..24 step 8).all { shift -> abs((a shr shift and 0xff) - (b shr shift and 0xff)) <= tolerance }
}
