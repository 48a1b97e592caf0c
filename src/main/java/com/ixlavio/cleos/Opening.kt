package com.ixlavio.cleos

/**
 * The destinations Cleo can be opened to.
 */
internal sealed interface Opening {
    /** Opens an existing conversation. */
    data class Chat(val conversationId: Long) : Opening
    /** Opens the subscription screen, optionally carrying a redeem code. */
    data class Subscription(val redeemCode: String? = null) : Opening
    data class Diary(val id: Long) : Opening
    data class Letter(val id: Long) : Opening
    /**
     * taskId defaults to null when no task is given.
     */
    data class Focus(val taskId: Long? = null) : Opening
}
