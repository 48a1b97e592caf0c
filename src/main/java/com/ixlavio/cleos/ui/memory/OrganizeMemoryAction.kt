/*
 * Runs the memory organizer for an owner and stores its result, which may be null, in the shared
 * problem state, replacing any earlier value.
 */
package com.ixlavio.cleos.ui.memory

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer

class OrganizeMemoryAction(private val container: AppContainer, private val problem: MutableState<String?>) {
    suspend operator fun invoke(owner: Long) {
        problem.value = container.memoryOrganizer.organize(owner, false)
    }
}
