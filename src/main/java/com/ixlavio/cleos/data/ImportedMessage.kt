package com.ixlavio.cleos.data

/** One message of an [ImportedChat]: said by the user or by the assistant, its text and time. */
data class ImportedMessage(val user: Boolean, val text: String, val at: Long)
