package com.ixlavio.cleos.glass

import androidx.compose.ui.graphics.vector.ImageVector

/** A glass-mode nav tab. */
data class GlassTab(val label: String, val icon: ImageVector)
