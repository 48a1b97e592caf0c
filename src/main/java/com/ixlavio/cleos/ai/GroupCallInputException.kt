package com.ixlavio.cleos.ai

/** What the user said can't make a call turn: [empty] when nothing usable was heard, else it was too long. */
class GroupCallInputException(val empty: Boolean) :
    Exception(if (empty) "没有听清这段话，请再说一次" else "这段话太长了，请分几次说")
