/*
 * Holds a reassignable clock function that defaults to the system's epoch milliseconds.
 */
package com.ixlavio.cleos.ai

var nowMillis: () -> Long = System::currentTimeMillis
