package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

/**
 * With no properties, every instance serializes to an empty structure.
 */
@Serializable
class TaPhoneProfile {

}
