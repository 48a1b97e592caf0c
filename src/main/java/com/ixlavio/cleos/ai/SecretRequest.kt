/*
 * Serializable request tied to a diary id and day; its status string defaults to pending, and the
 * companion names the other status values.
 */
package com.ixlavio.cleos.ai

import kotlinx.serialization.Serializable

@Serializable
data class SecretRequest(
    val diaryId: Long,
    val day: Long,
    val title: String = "",
    val reason: String = "",
    val status: String = PENDING,
) {
    companion object {
        const val PENDING = "pending"
        const val GRANTED = "granted"
        const val DECLINED = "declined"
        const val GONE = "gone"
    }
}
