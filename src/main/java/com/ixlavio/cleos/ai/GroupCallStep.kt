/*
 * Lists call stages, each with a lowercase text label that matches its name.
 */
package com.ixlavio.cleos.ai

enum class GroupCallStep(val label: String) {
    INPUT("input"),
    TRANSCRIBE("transcribe"),
    MODEL("model"),
    SYNTHESIZE("synthesize"),
    DECODE("decode"),
    PLAY("play"),
    STORE("store"),
    REPLY("reply"),
    ROUND("round"),
}
