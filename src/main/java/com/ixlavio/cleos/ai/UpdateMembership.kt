/*
 * Saves a roster built from current, selected and added members, then stores the group's
 * recomputed mentions with the current time.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.db.GroupMemberEntity

suspend fun updateMembership(
    repository: GroupChatRepository,
    id: Long,
    selected: List<Long>,
    current: List<GroupMemberEntity>,
    added: List<GroupMemberEntity>
) {
    // Throws IllegalStateException if the group is gone, before any write.
    val group = repository.dao.group(id) ?: error("这个群已不存在")
    // Selected ids whose companion row still exists, collected into a set.
    val available = selected.filterTo(mutableSetOf()) {
        repository.db.companions().get(it) != null
    }
    GroupMembershipRules.selected(selected, available)
    val members = GroupMembershipRules.roster(current, selected, added)
    repository.dao.saveMembers(members)
    repository.dao.membershipChanged(
        id,
        System.currentTimeMillis(),
        GroupChatRules.encode(
            GroupMembershipRules.mentions(
                GroupChatRules.ids(group.mentions),
                members,
                available
            )
        )
    )
}
