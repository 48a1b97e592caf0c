package com.ixlavio.cleos.ai

/** A named voice preset: the server's base URL and the model to use. */
data class VoicePreset(val name: String, val baseUrl: String, val model: String)
