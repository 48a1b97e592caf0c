package com.ixlavio.cleos.companion

/** 供悬浮窗控制器查询是否正在通话的绑定引用 [DeviceActionController.isPhoneCallActive]。 */
internal fun phoneCallActiveOf(receiver: DeviceActionController) =
    receiver::isPhoneCallActive
