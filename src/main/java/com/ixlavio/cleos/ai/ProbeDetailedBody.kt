package com.ixlavio.cleos.ai

import kotlinx.coroutines.CoroutineScope

/**
 * Runs the detail probe at the address [atRightAddress] picks for [endpoint]; an empty
 * report stands in when the probe recorded none.
 */
private suspend fun CoroutineScope.probeDetailedBody(client: ChatClient, endpoint: ApiEndpoint): ChatClient.ProbeReport {
    // Stays null when the block never runs or never assigns, so the caller gets the fallback.
    var report: ChatClient.ProbeReport? = null
    atRightAddress(endpoint) { to ->
        report = client.probeDetailedInner(this@probeDetailedBody, to)
    }
    // A missing report becomes ProbeReport(0L), so callers never get null.
    return report ?: ChatClient.ProbeReport(0L)
}
