/*
 * Deletes one image through the image store's list-based delete.
 */
package com.ixlavio.cleos.ai

internal suspend fun GroupChatRepository.deleteImage(image: String) {
    images.delete(listOf(image))
}
