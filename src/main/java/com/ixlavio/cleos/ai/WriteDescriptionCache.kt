package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.ImageStore

private suspend fun writeDescriptionCache(images: ImageStore, file: String, clean: String) {
    // The cleaned description is written under the image store's directory, keyed by file.
    VisionBridge.writeCache(images.dir, file, clean)
}
