/*
 * Copies each attached image's file into images.dir, adds each new path to copied as soon as it is
 * made, and returns the images pointing at the copies.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.MessageImage
import com.ixlavio.cleos.data.MessageImageCopies

/** Gives the replacement independent copies of attached pictures. */
fun ChatRepository.copyPictures(
    originals: List<MessageImage>,
    copied: MutableList<String>,
): List<MessageImage> = originals.map { image ->
    val file = MessageImageCopies.copyFile(images.dir, image.file).also(copied::add)
    image.copy(file = file)
}
