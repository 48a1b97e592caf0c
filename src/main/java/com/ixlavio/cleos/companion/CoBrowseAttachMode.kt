package com.ixlavio.cleos.companion

/** What a message sent from the overlay card carries of the screen. */
enum class CoBrowseAttachMode { NONE, UI_TREE, SCREENSHOT }
