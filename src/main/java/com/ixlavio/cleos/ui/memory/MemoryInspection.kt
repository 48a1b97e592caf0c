package com.ixlavio.cleos.ui.memory

import com.ixlavio.cleos.data.MemoryRules
import com.ixlavio.cleos.data.db.MemoryEntity

/** A fingerprint of a memory row as it was read; any later edit changes it. */
@JvmInline
value class MemoryIntegrity(val revision: String) {
    companion object {
        fun of(memory: MemoryEntity) = MemoryIntegrity(MemoryRules.revision(memory))
    }
}

/** "Open this memory to check it", handed from the changes screen to the editor. */
data class MemoryInspectionRequest(val companionId: Long, val memoryId: Long, val integrity: MemoryIntegrity)

/** Holds the one pending [MemoryInspectionRequest] until the editor of that memory takes it. */
class MemoryHandoff {
    private var request: MemoryInspectionRequest? = null

    @Synchronized fun setRequest(value: MemoryInspectionRequest) { request = value }

    /** The request for memory [id], once; null when there is none. */
    @Synchronized fun take(id: Long): MemoryInspectionRequest? = request?.takeIf { it.memoryId == id }?.also { request = null }
}
