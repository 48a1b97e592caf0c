/*
 * Lets only one write action run at a time. A concurrent caller fails at once with FeedWritingBusy
 * instead of waiting.
 */
package com.ixlavio.cleos.ai

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex

class FeedWriting {
    private val lock = Mutex()

    val busy: Boolean get() = lock.isLocked

    suspend fun <T> once(action: suspend () -> T): T {
        currentCoroutineContext().ensureActive()
        if (!lock.tryLock()) throw FeedWritingBusy()
        return try {
            // Checked again after taking the lock, so a cancelled caller releases the lock without
            // running the action.
            currentCoroutineContext().ensureActive()
            action()
        } finally {
            lock.unlock()
        }
    }
}
