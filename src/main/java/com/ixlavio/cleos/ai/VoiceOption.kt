package com.ixlavio.cleos.ai

/** One voice a speech platform offers: the id sent to it and the name shown. */
data class VoiceOption(val id: String, val label: String)
