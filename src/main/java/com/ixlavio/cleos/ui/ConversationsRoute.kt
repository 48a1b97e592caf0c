/*
 * A serializable object with no fields, so it carries no arguments.
 */
package com.ixlavio.cleos.ui

import kotlinx.serialization.Serializable

@Serializable
object ConversationsRoute
