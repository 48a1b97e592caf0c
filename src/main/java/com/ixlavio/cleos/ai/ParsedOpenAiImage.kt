/*
 * Holds an image as optional base64 text, an optional URL, or both.
 */
package com.ixlavio.cleos.ai

data class ParsedOpenAiImage(val base64: String? = null, val url: String? = null)
