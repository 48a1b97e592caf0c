package com.ixlavio.cleos.ai

/** Storing a call round failed; the call ends, and what was already said stays in the group. */
class GroupCallPersistenceException(cause: Exception) : Exception("通话内容没能保存，通话先结束了", cause)
