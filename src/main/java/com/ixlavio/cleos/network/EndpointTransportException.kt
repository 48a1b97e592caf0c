/*
 * Subclasses IOException so that OkHttp reports these failures through its normal call-failure
 * path.
 */
package com.ixlavio.cleos.network

import java.io.IOException

internal class EndpointTransportException(message: String) : IOException(message)
