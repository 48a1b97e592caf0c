package com.ixlavio.cleos.ai

/** How a failed request tells whether the address itself was wrong. */
interface EndpointFailure {
    /** The address answered as if there were no chat API at this path (404/405). */
    val wrongEndpoint: Boolean
    /** Some service answered with its own error text. */
    val serviceSpoke: Boolean
}
