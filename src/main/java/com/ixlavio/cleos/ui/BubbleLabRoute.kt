/*
 * Declares a property-free serializable singleton, so its encoded form carries no data.
 */
package com.ixlavio.cleos.ui

import kotlinx.serialization.Serializable

@Serializable object BubbleLabRoute
