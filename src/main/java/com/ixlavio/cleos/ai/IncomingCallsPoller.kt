package com.ixlavio.cleos.ai

import androidx.room.withTransaction
import com.ixlavio.cleos.data.db.IncomingCallEntity
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.coroutineContext

/**
 * Observe [rows]: publish an offer for the first ringing row and keep it
 * fresh, or clear the pending offer when no open row is ringing.
 */
internal suspend fun IncomingCalls.pollRinging(rows: List<IncomingCallEntity>) {
    // Only the first ringing row gets an offer; any others wait until it is no longer ringing.
    val row = rows.firstOrNull { it.status == "ringing" }
    if (row == null) {
        lock.withLock {
            // Re-read the open rows under the lock before clearing the offer.
            if (dao.open().none { it.status == "ringing" }) {
                _pending.value = null
                notifier.cancelIncoming()
            }
        }
        return
    }
    // Stop if the collector was cancelled.
    if (!coroutineContext.isActive) return
    // Build the offer from a fresh read of the row inside a transaction and
    // publish it while still holding the lock.
    var offer = lock.withLock { db.withTransaction { offerFor(row) }.also { _pending.value = it } }
    while (true) {
        // A null offer means the row stopped ringing or was just finished, and it has already
        // cleared the published offer.
        if (offer == null) return
        // Re-check the offer periodically while it stays up.
        delay(500L)
        if (!coroutineContext.isActive) return
        offer = lock.withLock { db.withTransaction { offerFor(row) }.also { _pending.value = it } }
    }
}

/**
 * The offer for an observed ringing row, read fresh from the DB: still
 * ringing, valid and with the audio not busy; else `null`, with the row
 * finished as missed (past its expiry) or cancelled.
 *
 * Runs only under the [IncomingCalls.lock] `withLock` in [pollRinging].
 */
private suspend fun IncomingCalls.offerFor(row: IncomingCallEntity): IncomingCallOffer? {
    val current = dao.get(row.id)?.takeIf { it.status == "ringing" } ?: return null
    if (!valid(current) || audioBusy()) {
        // Reaching expiresAt counts as missed; failing validity earlier or busy audio counts as
        // cancelled.
        finish(current, if (clock() >= current.expiresAt) {
            "missed"
        } else {
            "cancelled"
        })
        return null
    }
    // Throws if the companion row is absent, ending the poll with the exception.
    val companion = requireNotNull(db.companions().get(current.companionId))
    return IncomingCallOffer(current, companion)
}
