/*
 * Supplies the system default time zone as a callable function.
 */
package com.ixlavio.cleos.ai

import java.time.ZoneId

internal object LettersZone : () -> ZoneId {
    override fun invoke(): ZoneId = ZoneId.systemDefault()
}
