package com.ixlavio.cleos.ai

/** Stages of a private call from accept to assistant audio, logged under [label]. */
enum class CallTimingStage(val label: String) {
    /**
     * Each label appears verbatim as stage= in logs; renaming changes that output.
     */
    MODEL("model"),
    FIRST_TEXT("first_text"),
    FIRST_SEGMENT("first_segment"),
    SYNTHESIZE("synthesize"),
    DECODE("decode"),
    AUDIO_READY("audio_ready"),
    PLAYBACK_START("playback_start"),
}
