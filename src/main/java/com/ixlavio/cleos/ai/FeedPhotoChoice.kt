package com.ixlavio.cleos.ai

import kotlinx.serialization.Serializable

/** AI 产出的一条动态：[content] 是贴文；[photoId] 非空时为配图 id。 */
@Serializable
data class FeedPhotoChoice(val content: String, val photoId: String? = null)
