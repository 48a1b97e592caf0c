/*
 * Serializable singleton with no fields, so its type alone is all it conveys.
 */
package com.ixlavio.cleos.ui

import kotlinx.serialization.Serializable

@Serializable
object LabRoute
