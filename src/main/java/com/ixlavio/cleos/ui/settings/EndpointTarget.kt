/*
 * Lists the three endpoint kinds a setting can target: Chat, Spoken and Vision.
 */
package com.ixlavio.cleos.ui.settings

enum class EndpointTarget { Chat, Spoken, Vision }
