package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.db.LetterEntity

/** 信件按送达时间倒序；未设送达时间的按创建时间计。 */
internal fun List<LetterEntity>.sortedByDeliverDesc(): List<LetterEntity> =
    sortedByDescending { it.deliverAt ?: it.createdAt }
