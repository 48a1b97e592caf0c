package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.ai.Speech
import com.ixlavio.cleos.data.AppSettings

import java.io.File

// Synthesizes the piece after [i] -> that exact cached file (the upcoming part).
suspend fun readNextPart(container: AppContainer, settingsNow: AppSettings,
                         parts: Speech.ReadParts, i: Int, dir: File): File =
    container.speaker.reading(settingsNow, parts.pieces[i + 1], dir)
