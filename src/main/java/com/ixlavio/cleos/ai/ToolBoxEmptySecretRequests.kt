/*
 * Returns an empty SecretRequest list for any id; no lookup takes place.
 */
package com.ixlavio.cleos.ai

internal suspend fun ToolBox.emptySecretRequests(id: Long): List<SecretRequest> {
        return emptyList()
    }
