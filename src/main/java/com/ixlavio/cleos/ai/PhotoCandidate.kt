/*
 * Carries one photo's id, credit, source library (Openverse unless given) and preview strings.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.PhotoCredit
import com.ixlavio.cleos.data.PhotoLibrary

data class PhotoCandidate(
    val id: String,
    val credit: PhotoCredit,
    val library: PhotoLibrary = PhotoLibrary.Openverse,
    val previews: List<String> = emptyList(),
)
