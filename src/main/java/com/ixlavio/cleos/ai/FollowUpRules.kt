package com.ixlavio.cleos.ai

/** The follow-up after a voice call ends. */
object FollowUpRules {
    /** The background prompt of the post-call follow-up turn. */
    val instruction: String = """
        （后台提示：你们刚刚结束了一通语音电话，对方看不到这段话。）
        如果通话里还有没说完的话、答应过的事或想补一句的关心，就自然地发一条消息接上；
        通话已经说得很圆满、对方说要去忙或要睡了，就保持安静，直接结束，不要输出任何文字。
        不复述通话内容，不提后台、定时或系统安排。
    """.trimIndent()
}
