package com.ixlavio.cleos.ai

/** Live wall clock on the current device. */
internal object LaterNowMillis : () -> Long {
  override fun invoke() = System.currentTimeMillis()
}
