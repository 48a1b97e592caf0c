package com.ixlavio.cleos.data

import java.io.File

/** A picked sticker file with its size and whether it is animated. */
data class PickedSticker(
    val file: File,
    val width: Int,
    val height: Int,
    val animated: Boolean,
)
