/*
 * Thrown by FeedWriting.once when another action already holds its lock.
 */
package com.ixlavio.cleos.ai

class FeedWritingBusy : IllegalStateException(MESSAGE) {
    companion object {
        const val MESSAGE = "TA 正在写，请稍等"
    }
}
