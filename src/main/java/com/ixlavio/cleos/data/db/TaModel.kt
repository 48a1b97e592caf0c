package com.ixlavio.cleos.data.db

/** The endpoint and model a companion's turn runs on; [spoken] marks the spoken model. */
data class TaModel(val baseUrl: String, val model: String, val spoken: Boolean)
