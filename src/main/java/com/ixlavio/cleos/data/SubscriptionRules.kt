package com.ixlavio.cleos.data

import java.net.URI
import java.net.URLEncoder
import java.util.Locale

object SubscriptionRules {
    /** The hub address trimmed, https:// added when no scheme is given, no trailing slash; "" when it is not an http(s) address. */
    fun normalizeHubUrl(raw: String): String {
        val trimmed = raw.trim().trimEnd('/')
        if (trimmed.isEmpty()) return ""
        val url = if ("://" in trimmed) trimmed else "https://$trimmed"
        val uri = runCatching { URI(url) }.getOrNull() ?: return ""
        return if (uri.scheme?.lowercase() in setOf("https", "http") && !uri.host.isNullOrBlank()) url else ""
    }

    /** The card code of a `cleos://redeem?code=…` link, or null for any other intent data. */
    fun parseRedeemDeepLink(data: String?): String? {
        val uri = runCatching { URI(data ?: return null) }.getOrNull() ?: return null
        if (uri.scheme != "cleos" || uri.host != "redeem") return null
        return uri.query.orEmpty().split('&')
            .firstOrNull { it.startsWith("code=") }
            ?.substringAfter('=')?.trim()?.takeIf { it.isNotEmpty() }
    }

    /** The hub's checkout page for [email]; "" when no hub address is given. */
    fun buildCheckoutUrl(base: String, email: String): String {
        val hub = normalizeHubUrl(base)
        if (hub.isEmpty()) return ""
        return if (email.isBlank()) "$hub/checkout" else "$hub/checkout?email=" + URLEncoder.encode(email.trim(), "UTF-8")
    }

    fun formatQuotaUsd(value: Double): String = String.format(Locale.US, "$%.2f", value)
}
