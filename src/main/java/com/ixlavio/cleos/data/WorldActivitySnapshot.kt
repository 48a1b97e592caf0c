package com.ixlavio.cleos.data

data class WorldActivitySnapshot(
    val upToSeq: Long,
    val events: List<WorldActivityEvent>,
    val promptLine: String
)
