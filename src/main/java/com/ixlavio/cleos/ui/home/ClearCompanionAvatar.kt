/*
 * Sets the given companion's avatar field to null, finding the record by its id.
 */
package com.ixlavio.cleos.ui.home

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.db.CompanionEntity

/** 清掉伴侣自换的头像。 */
suspend fun clearCompanionAvatar(container: AppContainer, ta: CompanionEntity) {
    container.companions.update(ta.id) { it.copy(avatar = null) }
}
