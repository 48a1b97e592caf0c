package com.ixlavio.cleos.ui.chat

/**
 * Private to this file; id defaults to null when omitted.
 */
private data class LetterLaunch(val owner: Long, val conversation: Long?, val id: Long? = null)
