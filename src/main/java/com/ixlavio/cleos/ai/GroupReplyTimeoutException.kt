package com.ixlavio.cleos.ai

/** Thrown when one member's reply exceeds the reply timeout. */
class GroupReplyTimeoutException : Exception("这位 TA 的回复超过 3 分钟了，可以单独重试；后面的成员会继续接话")
