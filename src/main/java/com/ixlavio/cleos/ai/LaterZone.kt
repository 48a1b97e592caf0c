package com.ixlavio.cleos.ai

import java.time.ZoneId

/** The device's current time zone. */
internal object LaterZone : () -> ZoneId {
  override fun invoke() = ZoneId.systemDefault()
}
