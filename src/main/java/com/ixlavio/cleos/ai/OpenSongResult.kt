/*
 * Lists the possible outcomes of trying to open a song in a player.
 */
package com.ixlavio.cleos.ai

enum class OpenSongResult {
    LaunchedPlayerSearch,
    CopiedAndOpenedPlayer,
    OpenedPlayer,
    NoPlayerFound
}
