/*
 * Pairs an incoming-call invitation entity with a companion entity held as ta.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.IncomingCallEntity

data class IncomingCallOffer(
    val invitation: IncomingCallEntity,
    val ta: CompanionEntity,
)
