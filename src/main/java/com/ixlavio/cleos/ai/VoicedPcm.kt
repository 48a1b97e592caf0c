package com.ixlavio.cleos.ai

import java.io.File
import kotlin.io.writeBytes

/**
 * Decodes TTS [bytes] (encoded as [mime]) to mono PCM.
 *
 * The bytes are written to a temporary file in the [Calls] directory, named with the extension
 * that matches [mime], and decoded from there. The file is deleted afterwards, even if writing
 * or decoding fails.
 */
internal fun voicedPcm(calls: Calls, mime: String, bytes: ByteArray): Pcm? {
  // Create the directory first, since writeBytes throws when the parent directory is missing.
  calls.dir.mkdirs()
  // The nanoTime suffix gives each call its own file name.
  val speech = File(calls.dir, "say_${System.nanoTime()}.${Speech.extension(mime)}")
  return try {
    speech.writeBytes(bytes)
    Pcm.mono(speech)
  } finally {
    speech.delete()
  }
}
