/*
 * Returns a bound reference that calls minimizeGroupCall on the given container.
 */
package com.ixlavio.cleos.ui

import com.ixlavio.cleos.AppContainer

private fun minimizeGroupCallAction(container: AppContainer): () -> Unit = container::minimizeGroupCall
