/*
 * Returns the map that VisionBridge.readCachedMap gives for these names within the store's dir.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.ImageStore

internal suspend fun ImageStore.describeImages(allNames: List<String>): Map<String, String> {
    return VisionBridge.readCachedMap(dir, allNames)
}
