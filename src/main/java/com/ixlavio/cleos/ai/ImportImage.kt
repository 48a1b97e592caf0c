package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.MessageImage

/** Imports image bytes into the image store and wraps the stored file as a message image. */
internal suspend fun GroupChatRepository.importImage(bytes: ByteArray, mime: String): MessageImage =
    images.import(bytes, mime, 1536).let { MessageImage(it.file, it.width, it.height) }
