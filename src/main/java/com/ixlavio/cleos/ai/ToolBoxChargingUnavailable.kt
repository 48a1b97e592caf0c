/*
 * Fails every charging-state change by throwing ToolFailure, so no ToolOutcome is ever returned.
 */
package com.ixlavio.cleos.ai

internal suspend fun ToolBox.chargingUnavailable(id: Long, charging: Boolean): ToolOutcome {
        throw ToolFailure("当前无法调整模拟手机充电状态。", "")
    }
