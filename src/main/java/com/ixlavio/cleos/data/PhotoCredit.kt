package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

/** A web image plus its attribution. */
@Serializable
data class PhotoCredit(
    val title: String,
    val creator: String,
    val pageUrl: String,
    val license: String,
    val licenseUrl: String,
    val previewNote: String? = null,
)
