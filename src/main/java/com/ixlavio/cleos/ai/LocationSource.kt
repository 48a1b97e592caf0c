package com.ixlavio.cleos.ai

/**
 * Where the phone is.
 */
interface LocationSource {
    /** The current place. Throws ToolFailure if none can be produced. */
    @Throws(ToolFailure::class)
    suspend fun here(): Place
}
