package com.ixlavio.cleos.data

/** A file attached to a DeepSeek message: whether it is a picture, and its entry path in the export ZIP if it has one. */
data class DeepSeekAttachment(val image: Boolean, val path: String?)
