/*
 * Routes a new name by who is speaking: the user's name goes to app settings, any other value to
 * this companion's record.
 */
package com.ixlavio.cleos.ui.home

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.db.CompanionEntity

/** 改名：我方写进设置，伴侣写进伴侣记录。 */
suspend fun applyName(
    who: Who, container: AppContainer, ta: CompanionEntity, name: String
) {
    if (who == Who.Me) {
        container.settings.update { it.copy(userName = name) }
    } else {
        // Any who other than Who.Me lands here, keyed by ta.id.
        container.companions.update(ta.id) { it.copy(name = name) }
    }
}
