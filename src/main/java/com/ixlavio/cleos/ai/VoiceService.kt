package com.ixlavio.cleos.ai

/**
 * Keys are what gets persisted and matched by of(), so changing one orphans stored values.
 */
enum class VoiceService(val key: String, val label: String) {
    SiliconFlow("siliconflow", "硅基流动"),
    MiniMax("minimax", "MiniMax"),
    Mossland("mossland", "Mossland"),
    ElevenLabs("elevenlabs", "ElevenLabs"),
    OpenAI("openai", "OpenAI"),
    Other("api", "其他接口");

    companion object {
        /** Looks up a service by its persisted key; null when no entry matches. */
        fun of(key: String?): VoiceService? {
            return entries.firstOrNull { it.key == key }
        }
    }
}
