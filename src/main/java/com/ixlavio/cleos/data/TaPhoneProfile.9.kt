/*
 * Holds one required name and two optional values for kotlinx.serialization.
 */
package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

/**
 * Defaulted null fields may be omitted from decoded input.
 */
@Serializable
data class TaPhoneProfile(
    val stageName: String,
    val capacityFreeMb: Int? = null,

    val authenticatingCert: String? = null,
)
