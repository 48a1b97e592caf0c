package com.ixlavio.cleos.ai

/** Phase of a replying group member. */
enum class GroupReplyStage { WAITING, THINKING, ANSWERING, TOOLS, SPEAKING }
