/*
 * Saves whether one companion shares private memories in a group, and which ones. It first checks
 * that the group, the companion and an active membership exist. When sharing is on, it checks the
 * chosen grants against memories the companion owns before writing.
 */
package com.ixlavio.cleos.ai

internal class SaveMemorySharingStep(
    private val repository: GroupChatRepository,
    private val groupId: Long,
    private val companionId: Long,
    private val enabled: Boolean,
    private val grants: List<GroupMemoryGrant>,
) {
    suspend operator fun invoke() {
        check(
            repository.dao.group(groupId) != null &&
                repository.db.companions().get(companionId) != null &&
                repository.dao.members(groupId).any { it.companionId == companionId && it.active },
        ) { "这位 TA 已不在本群" }
        // When sharing is off, "[]" is stored and the grants are not checked.
        val checked = if (!enabled) "[]" else {
            require(grants.isNotEmpty() && grants.size <= GroupPrivateMemories.MAX_SELECTED) { "请先勾选允许带进群的记忆" }
            val owned = repository.db.memories().selectedFor(companionId, grants.map { it.id })
            GroupPrivateMemories.checked(companionId, grants, owned)
        }
        // A row count other than exactly one fails and asks the user to reopen.
        check(repository.dao.memorySharing(groupId, companionId, enabled, checked) == 1) {
            "群成员已变化，请重新打开"
        }
    }
}
