/*
 * Turns text into a fixed 256-slot float vector by hashing weighted text features into slots, then
 * scaling it to unit length. The lowercased text is split into runs of CJK characters and runs of
 * other letters or digits; a run is turned into features when the run type changes or a
 * non-letter, non-digit character ends it. Vectors can be packed into little-endian bytes and read
 * back.
 */
package com.ixlavio.cleos.ai

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlin.math.min
import kotlin.math.sqrt

/**
 * A dependency-free, fully local character-ngram embedder.
 */
object LocalVectorEmbedder {
    const val DIM = 256

    fun embed(text: String): FloatArray {
        val vec = FloatArray(DIM)
        val clean = text.trim().lowercase(Locale.ROOT)
        if (clean.isEmpty()) return vec

        val latinWord = StringBuilder()
        val cjkRun = StringBuilder()

        fun flushLatin() {
            if (latinWord.isEmpty()) return
            val w = latinWord.toString()
            if (w.length >= 2) project("w:$w", 1.8f, vec)
            // Words of four or more characters also add every three-character substring, so "song"
            // adds "son" and "ong"; one-character words add nothing.
            if (w.length >= 4) for (i in 0..w.length - 3) project("sub:${w.substring(i, i + 3)}", 0.8f, vec)
            latinWord.clear()
        }

        fun flushCjkRun() {
            if (cjkRun.isEmpty()) return
            val run = cjkRun.toString()
            for (ch in run) project("c1:$ch", 0.7f, vec)
            for (i in 0 until run.length - 1) project("c2:${run.substring(i, i + 2)}", 1.6f, vec)
            // A run of n characters yields n single, n-1 pair and n-2 triple features; for runs of
            // one or two characters the empty ranges skip the longer features.
            for (i in 0 until run.length - 2) project("c3:${run.substring(i, i + 3)}", 2.1f, vec)
            cjkRun.clear()
        }

        for (ch in clean) {
            when {
                CjkTextAnalyzer.isCjk(ch) -> {
                    flushLatin()
                    cjkRun.append(ch)
                }
                ch.isLetterOrDigit() -> {
                    flushCjkRun()
                    latinWord.append(ch)
                }
                else -> {
                    flushLatin()
                    flushCjkRun()
                }
            }
        }
        flushLatin()
        flushCjkRun()
        // Empty or separator-only text leaves an all-zero vector, which the threshold below leaves
        // unscaled.
        normalizeInPlace(vec)
        return vec
    }

    private fun project(feature: String, weight: Float, vec: FloatArray) {
        // Two deterministic hashes: one picks the bucket, the other the sign.
        // They are stable across process restarts, without storing a vocabulary.
        val h1 = fnv1a(feature, 0x811c9dc5.toInt())
        val h2 = fnv1a(feature, 0x9e3779b9.toInt())
        // Masking the sign bit keeps the index in 0..255, because % on a negative Int would give a
        // negative index.
        val idx = (h1 and Int.MAX_VALUE) % DIM
        val sign = if (h2 and 1 == 0) 1f else -1f
        // Features that land in the same slot add up or cancel each other.
        vec[idx] += sign * weight
    }

    private fun fnv1a(s: String, seed: Int): Int {
        var h = seed
        for (i in s.indices) {
            h = h xor s[i].code
            h *= 0x01000193
        }
        return h
    }

    private fun normalizeInPlace(vec: FloatArray) {
        var sum = 0.0
        for (v in vec) sum += (v * v).toDouble()
        if (sum <= 1e-12) return
        val inv = (1.0 / sqrt(sum)).toFloat()
        for (i in vec.indices) vec[i] *= inv
    }

    fun cosine(a: FloatArray, b: FloatArray): Float {
        val n = min(a.size, b.size)
        var dot = 0f
        for (i in 0 until n) dot += a[i] * b[i]
        // No division happens here, so this equals cosine only for unit-length vectors from embed;
        // a zero vector scores 0, and arrays of different sizes are compared over their shared
        // prefix.
        return dot
    }

    fun encodeBlob(vec: FloatArray): ByteArray {
        val bb = ByteBuffer.allocate(vec.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        for (v in vec) bb.putFloat(v)
        return bb.array()
    }

    fun decodeBlob(blob: ByteArray): FloatArray {
        // Trailing bytes beyond a multiple of four are ignored.
        val out = FloatArray(blob.size / 4)
        val bb = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN)
        for (i in out.indices) out[i] = bb.float
        return out
    }
}
