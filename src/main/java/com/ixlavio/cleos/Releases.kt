package com.ixlavio.cleos

import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Where app releases are published: a cloud folder page, looked up on one of [HOSTS]. */
object Releases {

    /** Access code for the release folder; currently empty. */
    const val CODE = ""

    /**
     * Must stay equal to the path in URL, since url() builds on it.
     */
    const val PATH = "/mydisk.php"

    const val URL = "https://pc.woozooo.com/mydisk.php"

    /** Hosts the release folder may be served from, tried in order. */
    val HOSTS = listOf("pc.woozooo.com")

    /** The folder page URL on [host]. */
    fun url(host: String) = "https://$host$PATH"

    /** The folder URL on the first host that [resolves] accepts, or on the first host when none
     *  does. Pure and injectable, so the ordering can be tested without touching DNS. */
    fun pick(resolves: (String) -> Boolean): String {
        // Always yields a URL: with no resolving host it falls back to the first one. HOSTS must
        // not be empty, or first() throws.
        val live = HOSTS.firstOrNull { resolves(it) } ?: HOSTS.first()
        return url(live)
    }

    /** The folder URL on the first host that resolves via DNS, falling back to the first host.
     *  Runs on the IO dispatcher; the DNS lookup is the only network access. */
    suspend fun reachableUrl(): String = withContext(Dispatchers.IO) {
        // Any lookup exception counts as the host not resolving.
        pick { host -> runCatching { InetAddress.getByName(host) }.isSuccess }
    }
}
