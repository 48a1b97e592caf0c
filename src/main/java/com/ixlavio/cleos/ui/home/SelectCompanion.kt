/*
 * Passes a companion id straight to the container's companion store to select it.
 */
package com.ixlavio.cleos.ui.home

import com.ixlavio.cleos.AppContainer

/** 切换/选择当前伴侣。 */
suspend fun selectCompanion(container: AppContainer, id: Long) {
    container.companions.select(id)
}
