/*
 * Runs the memory organizer for the owner and stores its returned result in the problem state.
 */
package com.ixlavio.cleos.ui.memory

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer

internal suspend fun organizeMemoryChanges(owner: Long, container: AppContainer, problem: MutableState<String?>) {
  val result = container.memoryOrganizer.organize(owner, true)
  problem.value = result
}
