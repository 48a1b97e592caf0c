/*
 * Key pairing an id with a group flag, compared by value.
 */
package com.ixlavio.cleos.data

data class TranslationKey(val group: Boolean, val id: Long)
