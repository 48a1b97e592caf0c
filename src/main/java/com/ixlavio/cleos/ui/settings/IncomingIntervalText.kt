/*
 * Turns the rules' intervalText into an (Int) -> String function bound to those rules.
 */
package com.ixlavio.cleos.ui.settings

import com.ixlavio.cleos.ai.IncomingCallRules

fun incomingIntervalText(rules: IncomingCallRules): (Int) -> String = rules::intervalText
