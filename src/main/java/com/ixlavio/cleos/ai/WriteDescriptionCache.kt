/*
 * Passes the file and its clean text to VisionBridge.writeCache within the store's dir.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.ImageStore

internal suspend fun ImageStore.cacheDescription(file: String, clean: String) {
    VisionBridge.writeCache(dir, file, clean)
}
