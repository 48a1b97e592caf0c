package com.ixlavio.cleos.data

/** A file picked for import (course calendar, chat archive, lore) that cannot be read; the message is shown as is. */
class ImportException(message: String) : Exception(message)
