/*
 * Throws ToolFailure for every phone-access change, whatever number, contact name or reason is
 * given.
 */
package com.ixlavio.cleos.ai

internal suspend fun ToolBox.phoneAccessUnavailable(
    artifactId: Long,
    phoneNumber: String,
    contactName: String,
    reason: String
): ToolOutcome {
        throw ToolFailure("当前无法调整手机访问权限。", "暂时不可用")
    }
