package com.ixlavio.cleos.data

import com.ixlavio.cleos.data.db.AppDatabase
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WorldAlbum internal constructor(
    private val db: AppDatabase,
    private val beforeChange: suspend (Long, Long) -> Unit,
    private val lock: Mutex
) {
    @Volatile private var paused = false
    @Volatile private var removedTas: Set<Long> = emptySet()
    @Volatile private var generation = 0L

    /** Pauses album work, bumps the generation, then waits until the lock is free. */
    suspend fun stopAll() {
        paused = true
        generation++
        lock.withLock { }
    }
    /** Records [ta] as removed, then calls beforeChange for each of its stored photos under the lock. */
    suspend fun forget(ta: Long) {
        // Synchronized so two concurrent forget calls can't both read the old set and drop one id.
        synchronized(this) {
            removedTas = removedTas + ta
        }
        // Holding the shared lock lets stopAll's empty withLock wait until these callbacks finish.
        lock.withLock {
            db.worldAlbum().photos(ta).forEach { beforeChange(ta, it.id) }
        }
    }
    fun resume() { removedTas = emptySet(); paused = false }
}
