/*
 * Snapshot of receive progress: stage, phone, byte counts and a message.
 */
package com.ixlavio.cleos.transfer

data class ReceiveState(
    val stage: String,
    val phone: String = "",
    val received: Long = 0,
    val total: Long = 0,
    val message: String = "",
)
