package com.ixlavio.cleos.data

/** A backup that cannot be written, read or restored; the message is shown to the user as is. */
class BackupException(message: String, cause: Throwable? = null) : Exception(message, cause)
