/*
 * Carries the user-facing error message for transfer and pairing failures.
 */
package com.ixlavio.cleos.transfer

class TransferException(message: String) : Exception(message)
