/*
 * Three states of phone access sharing, serializable with kotlinx.serialization.
 */
package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

@Serializable
enum class PhoneAccessStatus { Unshared, Granted, Paused }
