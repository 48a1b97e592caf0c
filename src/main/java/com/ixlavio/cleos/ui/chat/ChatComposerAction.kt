/*
 * Closed set of three composer actions, so a when over them must cover each one.
 */
package com.ixlavio.cleos.ui.chat

enum class ChatComposerAction {
    Mic,
    Send,
    Stop
}
