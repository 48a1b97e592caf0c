package com.ixlavio.cleos.ai

object ReplyFailure {
    /**
     * Failure copy shown in place of a reply. When a network error cuts a turn
     * off while only reasoning has arrived, the error is prefixed with a note
     * that the connection dropped during thinking; otherwise the error is
     * returned unchanged.
     */
    fun message(error: String?, body: String, reasoning: String, network: Boolean): String? =
        if (error != null && network && body.isBlank() && reasoning.isNotBlank()) {
            "思考时连接中断，尚未生成回复。\n$error"
        } else {
            // A null error yields null whatever the other arguments are, so no failure copy is
            // produced.
            error
        }
}
