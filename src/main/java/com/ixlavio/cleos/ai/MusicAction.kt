/*
 * Four playback commands, passed to MusicSource.control.
 */
package com.ixlavio.cleos.ai

enum class MusicAction { Pause, Play, Next, Previous }
