/*
 * Holds a serializable set of appearance settings, with a default for every field so decoding
 * input that lacks fields still succeeds.
 */
package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

/**
 * envelopeInk defaults to the given ink value, so a snapshot that sets only ink uses it for both.
 */
@Serializable
data class EnvelopeSnapshot(
    val id: String = "ink-white",
    val version: Int = 1,
    val name: String = "墨白简约",
    val envelope: Long = 0xFFF0EBE5,
    val paper: Long = 0xFFFFFCF7,
    val ink: Long = 0xFF332F35,
    val seal: Long = 0xFF7E658D,
    val envelopeInk: Long = ink,
    val flap: String = "v",
    val decoration: String = "none",
    val sealMark: String = "信",
    val paperPattern: String = "plain",
)
