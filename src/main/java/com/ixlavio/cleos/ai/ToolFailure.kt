package com.ixlavio.cleos.ai

/**
 * A tool that could not do its job. [result] is sent back to the model as the tool's answer,
 * [note] is the short line shown in the chat.
 */
class ToolFailure(val result: String, val note: String) : Exception(result)
