/*
 * Defines a serializable singleton with no properties, so every use shares one data-free instance.
 */
package com.ixlavio.cleos.ui

import kotlinx.serialization.Serializable

@Serializable object CallRoute
