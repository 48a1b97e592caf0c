package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.ai.Speech
import com.ixlavio.cleos.data.AppSettings

import java.io.File

// Read-aloud: synthesizes the first piece -> cached file.
suspend fun readFirstPart(container: AppContainer, settingsNow: AppSettings,
                          parts: Speech.ReadParts, dir: File): File =
    container.speaker.reading(settingsNow, parts.pieces[0], dir)
