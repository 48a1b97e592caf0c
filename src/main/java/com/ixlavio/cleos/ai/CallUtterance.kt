package com.ixlavio.cleos.ai

/** A remote utterance in a call: heard audio or plain text. */
sealed interface CallUtterance {
    /**
     * Sealed, so a when over these two cases needs no else.
     */
    data class Audio(val event: MicHeard) : CallUtterance
    data class Text(val words: String) : CallUtterance
}
