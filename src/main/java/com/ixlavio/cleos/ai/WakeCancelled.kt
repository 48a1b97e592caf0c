package com.ixlavio.cleos.ai

import java.util.concurrent.CancellationException

/**
 * A cancellation that carries a human-readable [detail] describing why the
 * wake run was cancelled.
 */
class WakeCancelled(val detail: String) : CancellationException(detail)
