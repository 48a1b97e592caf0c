/*
 * Holds facts about a drafted key and turns them into at most one warning message.
 */
package com.ixlavio.cleos.ui.settings

data class KeyDraftInfo(
    val characters: Int,
    val hasEllipsis: Boolean,
    val hasSpacing: Boolean
) {
    val warning: String?
        get() = when {
            // Checked first, so a draft with both flags set gets only this warning.
            hasEllipsis -> "含省略号，可能没有复制完整，请回服务商页面核对"
            hasSpacing -> "含空白或不可见字符，请核对复制内容"
            else -> null
        }
}
