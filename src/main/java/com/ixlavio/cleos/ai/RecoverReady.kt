/*
 * Runs message recovery, then turn recovery, in the DAO.
 */
package com.ixlavio.cleos.ai

internal suspend fun GroupChatRepository.recoverReady() {
    dao.recoverMessages()
    dao.recoverTurns()
}
