package com.ixlavio.cleos.data

/** Thrown when a picked image is too large. */
class PickedImageTooLarge : IllegalArgumentException("图片尺寸过大，请先缩小再选择")
