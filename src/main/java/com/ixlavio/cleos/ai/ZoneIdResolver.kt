/*
 * Reassignable supplier of the time zone, defaulting to the system zone.
 */
package com.ixlavio.cleos.ai

import java.time.ZoneId

var ZoneIdResolver: () -> ZoneId = ZoneId::systemDefault
