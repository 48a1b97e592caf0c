package com.ixlavio.cleos.ai

/** One spoken line shown as a caption during a call; ids count up within the call. */
data class CallCaption(val id: Long, val text: String, val user: Boolean)

/** The captions with [text] added as the newest line; only the last [MAX_CAPTIONS] stay. */
fun List<CallCaption>.withCaption(text: String, user: Boolean): List<CallCaption> =
    (this + CallCaption((lastOrNull()?.id ?: 0L) + 1L, text, user)).takeLast(MAX_CAPTIONS)

@JvmName("addCaption")
fun withCaption(list: List<CallCaption>, text: String, user: Boolean): List<CallCaption> = list.withCaption(text, user)

private const val MAX_CAPTIONS = 80
