package com.ixlavio.cleos.ui.chat

/**
 * A letter to open from the chat; id defaults to null when omitted.
 */
internal data class LetterLaunch(val owner: Long, val conversation: Long?, val id: Long? = null) {
    /** Opened from the message row [ref] names; the letter is found by its id. */
    constructor(ref: LetterOpenRef, preview: String) : this(0L, null, ref.letterId)
}

/** The letter attached to a chat message. */
internal data class LetterOpenRef(val letterId: Long, val messageId: Long)
