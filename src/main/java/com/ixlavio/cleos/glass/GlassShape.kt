package com.ixlavio.cleos.glass

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp

/** The outline of a glass body: a full capsule or a rectangle with rounded corners. */
sealed class GlassShape {
    data object Capsule : GlassShape()
    data class Rounded(val cornerRadius: Dp) : GlassShape()

    internal fun toShape(): Shape = when (this) {
        Capsule -> RoundedCornerShape(50)
        is Rounded -> RoundedCornerShape(cornerRadius)
    }
}
