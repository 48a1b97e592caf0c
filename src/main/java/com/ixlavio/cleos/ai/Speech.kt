package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.AppSettings

/** The speaking platform the settings name: its address, voice and the file type of its audio. */
object Speech {
    /** A text to read aloud, cut in the pieces that are synthesized one after another. */
    data class ReadParts(val pieces: List<String>)

    fun service(s: AppSettings): VoiceService? = VoiceService.of(s.speechEngine)

    /** The base URL the platform is reached at; its API key is stored under this address. */
    fun keyAddress(settings: AppSettings, service: VoiceService): String = when (service) {
        VoiceService.SiliconFlow -> "https://api.siliconflow.cn/v1"
        VoiceService.MiniMax -> if (settings.minimaxGlobal) "https://api.minimax.io/v1" else "https://api.minimaxi.com/v1"
        VoiceService.ElevenLabs -> "https://api.elevenlabs.io/v1"
        VoiceService.OpenAI -> "https://api.openai.com/v1"
        VoiceService.Mossland, VoiceService.Other -> settings.speechBaseUrl
    }

    fun readKey(settings: AppSettings, service: VoiceService, default: String): String =
        keyAddress(settings, service).trim().trimEnd('/').ifBlank { default }

    /** The voice the platform speaks with (for Other the model stands for it). */
    fun voice(settings: AppSettings, service: VoiceService): String = when (service) {
        VoiceService.Other -> settings.speechModel
        VoiceService.ElevenLabs -> settings.elevenVoice
        else -> settings.speechVoices[service.key].orEmpty()
    }

    fun ready(settings: AppSettings): Boolean {
        val service = service(settings) ?: return false
        return readKey(settings, service, "").isNotBlank() && voice(settings, service).isNotBlank()
    }

    fun extension(mime: String?): String = when (mime?.substringBefore(';')?.trim()?.lowercase()) {
        "audio/wav", "audio/x-wav", "audio/wave", "audio/vnd.wave" -> "wav"
        "audio/ogg", "audio/opus" -> "ogg"
        "audio/aac" -> "aac"
        "audio/mp4", "audio/m4a", "audio/x-m4a" -> "m4a"
        "audio/flac", "audio/x-flac" -> "flac"
        else -> "mp3"
    }

    fun builtIn(service: VoiceService): List<VoiceOption> = when (service) {
        VoiceService.OpenAI -> listOf("alloy", "echo", "fable", "nova", "onyx", "shimmer").map { VoiceOption(it, it) }
        VoiceService.SiliconFlow -> listOf("alex", "anna", "bella", "benjamin", "charles", "claire", "david", "diana")
            .map { VoiceOption("FunAudioLLM/CosyVoice2-0.5B:$it", it) }
        else -> emptyList()
    }
}
