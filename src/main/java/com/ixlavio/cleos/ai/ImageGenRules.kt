/*
 * Maps aspect names to pixel sizes, builds a Pollinations image URL from a prompt, and extracts
 * the first image from an OpenAI-style JSON response, sharing only a lenient JSON parser.
 */
package com.ixlavio.cleos.ai

import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Pure image-generation helpers. */
object ImageGenRules {
  private val json = Json { ignoreUnknownKeys = true }

  fun dimensionsFor(aspect: String): Pair<Int, Int> = when (aspect.trim().lowercase()) {
    "vertical", "3:4", "9:16", "tall", "portrait" -> 768 to 1024
    "4:3", "16:9", "wide", "horizontal", "landscape" -> 1024 to 768
    else -> 1024 to 1024
  }

  fun buildPollinationsUrl(prompt: String, width: Int, height: Int, seed: Long): String {
    val clean = prompt.replace(Regex("[\\r\\n]+"), " ").trim().take(480)
    // URLEncoder writes spaces as plus signs, so they are rewritten as %20 for use inside the URL
    // path.
    val encoded = URLEncoder.encode(clean, "UTF-8").replace("+", "%20")
    // Keeps the seed in 1..999,999,998; for example, -5 gives 5 and 0 gives 1.
    val safeSeed = Math.abs(seed % 999_999_999).coerceAtLeast(1)
    return "https://image.pollinations.ai/prompt/$encoded" +
      "?width=$width&height=$height&nologo=true&enhance=true&seed=$safeSeed"
  }

  fun parseOpenAiImageResponse(rawJson: String): ParsedOpenAiImage? {
    val root = runCatching { json.parseToJsonElement(rawJson).jsonObject }.getOrNull() ?: return null
    val first = root["data"]?.jsonArray?.firstOrNull()?.jsonObject ?: return null
    val b64 = runCatching { first["b64_json"]?.jsonPrimitive?.content }.getOrNull()?.takeIf { it.isNotBlank() }
    val url = runCatching { first["url"]?.jsonPrimitive?.content }.getOrNull()?.takeIf { it.isNotBlank() }
    // Either field alone is enough; null is returned only when both are missing or blank.
    if (b64 == null && url == null) return null
    return ParsedOpenAiImage(base64 = b64, url = url)
  }
}
