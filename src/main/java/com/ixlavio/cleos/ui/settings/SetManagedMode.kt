/*
 * Sets managed mode on the subscription service, then reloads the companion.
 */
package com.ixlavio.cleos.ui.settings

import com.ixlavio.cleos.AppContainer

// 切换官方接管模式，完成后重载当前 TA。
internal suspend fun setManagedMode(c: AppContainer, enabled: Boolean, vm: SettingsViewModel) {
    c.subscription.setManagedMode(enabled); vm.reloadCompanion()
}
