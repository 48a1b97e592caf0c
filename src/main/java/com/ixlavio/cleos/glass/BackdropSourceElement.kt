/*
 * Carries the backdropSource arguments as a modifier element; being a data class, equal arguments
 * skip node updates, while changed ones reach the existing node through update rather than a new
 * node.
 */
package com.ixlavio.cleos.glass

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo
import androidx.compose.ui.unit.Dp

internal data class BackdropSourceElement(
    val backdrop: Backdrop,
    val behind: Backdrop?,   // source composited under this one (see backdropSource KDoc)
    val overscan: Dp,
) : ModifierNodeElement<BackdropSourceNode>() {
    override fun create() = BackdropSourceNode(backdrop, behind, overscan)
    /**
     * The node republishes only when backdrop or behind change identity; an overscan change alone
     * just redraws.
     */
    override fun update(node: BackdropSourceNode) { node.update(backdrop, behind, overscan) }
    override fun InspectorInfo.inspectableProperties() { name = "backdropSource" }
}
