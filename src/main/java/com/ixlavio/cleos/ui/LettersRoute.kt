/*
 * Fieldless serializable singleton whose identity is its only information, with no parameters.
 */
package com.ixlavio.cleos.ui

import kotlinx.serialization.Serializable

@Serializable
object LettersRoute
