package com.ixlavio.cleos.ai

/**
 * Planned minutes per id, guarded by a revision counter: a proposal only
 * lands while the revision it was planned against still stands, and
 * invalidating bumps the revision and drops the stored choice.
 */
class VisitPlans {
    private val revisions = mutableMapOf<Long, Long>()
    private val minutes = mutableMapOf<Long, Int>()

    @Synchronized
    fun invalidate(id: Long): Long {
        minutes.remove(id)
        // An unseen id is at revision 0, so its first invalidate returns 1.
        return ((revisions[id] ?: 0L) + 1L).also { revisions[id] = it }
    }

    @Synchronized
    fun revision(id: Long): Long = revisions[id] ?: 0L

    /** Lands only while the revision is still [expected]; say whether it did. */
    @Synchronized
    fun propose(id: Long, value: Int, expected: Long = revision(id)): Boolean {
        // A proposal planned against an older revision is refused and leaves the stored minutes
        // untouched.
        if (!current(id, expected)) return false
        minutes[id] = value
        return true
    }

    /** Take the chosen minutes, if any, and invalidate; returns the new revision with them. */
    @Synchronized
    fun finish(id: Long): Pair<Long, Int?> {
        // The value is taken before invalidate, because invalidate also removes it.
        val value = minutes.remove(id)
        return invalidate(id) to value
    }

    @Synchronized
    fun current(id: Long, revision: Long): Boolean = (revisions[id] ?: 0L) == revision
}
