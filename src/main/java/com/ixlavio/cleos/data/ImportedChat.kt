package com.ixlavio.cleos.data

/** One chat read from another app's backup; [sourceKey] marks it so it is imported only once. */
data class ImportedChat(val title: String, val messages: List<ImportedMessage>, val sourceKey: String)
