/*
 * Passes the given list of unused image strings to images for deletion.
 */
package com.ixlavio.cleos.ai

internal suspend fun GroupChatRepository.deleteUnusedImages(unused: List<String>) {
    images.delete(unused)
}
