package com.ixlavio.cleos.data

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** The TA's "outside" browsing: where a page came from and the text kept of it. */
object WorldOutside {
    /** A page found outside: title, address, the date the source gives ("" if none) and its text. */
    data class Entry(val title: String, val url: String, val published: String, val text: String)

    /** A place pages come from. */
    data class Source(val id: String, val name: String, val url: String, val description: String)

    private val tag = Regex("<[^>]*>")
    private val entity = Regex("&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|amp|lt|gt|quot|apos|nbsp);")

    /** [raw] with HTML tags dropped and character entities resolved. */
    fun plain(raw: String): String = raw.replace(tag, "").replace(entity) { match ->
        when (val name = match.groupValues[1]) {
            "amp" -> "&"; "lt" -> "<"; "gt" -> ">"; "quot" -> "\""; "apos" -> "'"; "nbsp" -> " "
            else -> {
                val code = if (name[1] == 'x' || name[1] == 'X') name.drop(2).toInt(16) else name.drop(1).toInt()
                if (Character.isValidCodePoint(code) && code != 0) String(Character.toChars(code)) else ""
            }
        }
    }

    /** An http(s) address of a public page: no credentials, no fragment, at most 2000 characters. */
    fun validUrl(raw: String): Boolean {
        if (raw.isEmpty() || raw.length > 2000 || raw != raw.trim() || raw.any(Char::isISOControl)) return false
        val url = raw.toHttpUrlOrNull() ?: return false
        return url.host.isNotEmpty() && url.username.isEmpty() && url.password.isEmpty() && url.fragment == null
    }
}
