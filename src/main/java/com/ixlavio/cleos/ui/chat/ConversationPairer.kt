package com.ixlavio.cleos.ui.chat

/**
 * Pairs the remembered conversation id with the id it is resolved against
 * (see [ConversationCollector]).
 */
internal class ConversationPairer {
    /**
     * Remembered id goes first, ta second, as ConversationCollector reads them.
     */
    suspend operator fun invoke(remembered: Long?, ta: Long): Pair<Long?, Long> = remembered to ta
}
