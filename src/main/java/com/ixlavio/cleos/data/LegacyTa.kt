package com.ixlavio.cleos.data

/** A legacy 小队伴 record: name, persona and the server/model it used. */
data class LegacyTa(
    val name: String,
    val persona: String,
    val baseUrl: String,
    val model: String,
    val avatar: String?,
    val avatarEmoji: String?,
    val knownSince: Long?,
)
