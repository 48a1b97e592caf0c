package com.ixlavio.cleos.ai

/** The audio focus a call holds: ready to play, paused by another app for a while, or lost. */
enum class CallFocusState { Ready, Paused, Lost }
