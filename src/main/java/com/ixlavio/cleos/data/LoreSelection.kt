package com.ixlavio.cleos.data

object LoreSelection {
    /** Adds the ids when any of them is missing from the selection; removes them all otherwise. */
    fun toggle(selected: Set<Long>, ids: Collection<Long>): Set<Long> {
        // Empty ids never trigger removal, so the selection comes back unchanged.
        if (ids.isNotEmpty() && ids.all(selected::contains)) return selected - ids.toSet()
        return selected + ids
    }
}
