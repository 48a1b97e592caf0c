package com.ixlavio.cleos.ui.home

import android.graphics.BlurMaskFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.SweepGradient

/**
 * Cached [BlurMaskFilter], [SweepGradient] shader, rotation [matrix] and paints for one bezel
 * size, keyed on width, height and blur radius.
 *
 * Two stroke paints live here: one for the halo and one for the rim.
 */
private class IridescentBorderCache {
    /**
     * Size fields start at -1, which no measured size equals, marking the shader and mask filter
     * as not yet built.
     */
    var width: Float = -1f
    var height: Float = -1f
    var blurPx: Float = -1f
    var maskFilter: BlurMaskFilter? = null
    var shader: SweepGradient? = null
    val matrix: Matrix = Matrix()
    /**
     * Both paints are created once per cache and reused across draws with stroke style already
     * set.
     */
    val haloPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    val rimPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
}
