/*
 * Checks a group selection of 2–4 distinct companions and rebuilds the member roster from it.
 * Existing rows, ordered by position, are switched active or inactive by the selection, and new
 * members are added after them. mentions reduces mentioned ids to active, available members.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.db.GroupMemberEntity

object GroupMembershipRules {
    fun selected(ids: List<Long>, available: Set<Long>): List<Long> {
        // For example, [3, 3] or a single id fails; the list comes back unchanged.
        require(ids.size in 2..4 && ids.distinct().size == ids.size && ids.all { it > 0 && it in available }) {
            "请选择 2–4 位仍在的不同 TA"
        }
        return ids
    }

    fun roster(
        current: List<GroupMemberEntity>,
        selected: List<Long>,
        added: List<GroupMemberEntity>,
    ): List<GroupMemberEntity> {
        // Availability here is the union of current and added members.
        selected(selected, (current + added).map { it.companionId }.toSet())
        val old = current.map { it.companionId }.toSet()
        // Added members must be exactly the newly selected ids, none missing or extra.
        require(added.map { it.companionId }.toSet() == selected.filterNot { it in old }.toSet())
        require(added.map { it.companionId }.distinct().size == added.size)
        // Existing rows keep their position; rows whose state changes are copied with the new state.
        return current.sortedBy { it.position }.map { member ->
            val wanted = member.companionId in selected
            if (member.active && wanted) member
            else member.copy(active = wanted, position = member.position)
        } + selected.filterNot { it in old }.mapIndexed { i, id ->
            val seed = added.first { it.companionId == id }
            // With three current rows, two new members get positions 3 and 4.
            seed.copy(position = current.size + i, active = true)
        }
    }

    /**
     * Keeps first-occurrence order and drops inactive or unavailable ids.
     */
    fun mentions(ids: List<Long>, members: List<GroupMemberEntity>, available: Set<Long>): List<Long> =
        ids.distinct().filter { id -> id in available && members.any { it.companionId == id && it.active } }
}
