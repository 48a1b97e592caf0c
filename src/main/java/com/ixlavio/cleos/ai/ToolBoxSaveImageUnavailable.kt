/*
 * Throws ToolFailure for every save-image request, regardless of image reference, display name or
 * path.
 */
package com.ixlavio.cleos.ai

internal suspend fun ToolBox.saveImageUnavailable(
    id: Long,
    imageRef: Long,
    displayName: String,
    relativePath: String
): ToolOutcome {
        throw ToolFailure("当前无法保存图片到手机相册。", "相册不可用")
    }
