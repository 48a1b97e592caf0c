/*
 * Deletes the transcript file and returns whether File.delete reported success.
 */
package com.ixlavio.cleos.ai

import java.io.File

internal suspend fun deleteTranscript(file: File): Boolean =
    file.delete()
