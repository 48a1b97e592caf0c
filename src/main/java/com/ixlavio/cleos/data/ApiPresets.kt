package com.ixlavio.cleos.data

/** Endpoints the app offers before the user enters their own. */
object ApiPresets {
    data class Preset(val baseUrl: String, val defaultModel: String)

    val deepSeek = Preset("https://api.deepseek.com", "deepseek-chat")
}
