/*
 * Bundles image bytes with a source string and a title that defaults to empty.
 */
package com.ixlavio.cleos.ai

data class RenderedDrawing(
    val pngBytes: ByteArray,
    val source: String,
    val title: String = ""
)
