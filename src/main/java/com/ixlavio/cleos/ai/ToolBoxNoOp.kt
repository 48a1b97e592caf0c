/*
 * Completes at once with Unit for any id, with nothing to suspend on.
 */
package com.ixlavio.cleos.ai

internal suspend fun ToolBox.noOp(id: Long) = Unit
