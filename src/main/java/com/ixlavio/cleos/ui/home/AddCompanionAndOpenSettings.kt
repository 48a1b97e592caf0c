/*
 * Suspends until the companion store finishes adding a record, then calls the settings callback.
 */
package com.ixlavio.cleos.ui.home

import com.ixlavio.cleos.AppContainer

/** 加伴侣：新建后打开设置页。 */
suspend fun addCompanionAndOpenSettings(container: AppContainer, onOpenSettings: () -> Unit) {
    container.companions.add()
    onOpenSettings()
}
