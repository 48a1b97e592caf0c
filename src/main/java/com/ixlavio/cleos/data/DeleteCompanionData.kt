package com.ixlavio.cleos.data

/**
 * Cascade-delete every row tied to a companion, then the companion itself.
 */
internal suspend fun deleteCompanionData(companions: Companions, conversations: List<Long>, id: Long, ownedTodoIds: Set<Long>) {
    // Conversations are deleted by the ids the caller passes, not looked up by companion.
    conversations.forEach { companions.db.conversations().delete(it) }
    companions.db.diary().deleteWrittenBy(id)
    companions.db.letters().deleteFor(id)
    companions.db.memories().deleteFor(id)
    companions.db.lore().deleteFor(id)
    companions.db.favorites().deleteFor(id)
    // Remove the todos owned by this companion that still exist.
    ownedTodoIds.forEach { todoId ->
        companions.db.todos().get(todoId)?.let { companions.db.todos().delete(it) }
    }
    // The companion row goes last, after every row above that refers to its id.
    companions.db.companions().delete(id)
}
