/*
 * Serializable settings for one server; every field except id has a default, so decoding accepts
 * input that leaves those keys out.
 */
package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

@Serializable
data class McpServer(
    val id: String,
    val name: String = "",
    val url: String = "",
    val token: String = "",
    val header: String = "",
    val enabled: Boolean = true,
    val askFirst: Boolean = true,
    val allowed: Set<String> = emptySet(),
) {
    /**
     * Has no backing field, so it is never serialized; blank parts keep their place, so a url
     * alone gives the url followed by two newlines.
     */
    val connection: String get() = listOf(url.trim(), token.trim(), header.trim()).joinToString("\n")
}
