package com.ixlavio.cleos.data

/** How a TA sends its replies; the id is stored in `CompanionEntity.messageStyle` (default "natural"). */
enum class MessageStyle(val id: String, val title: String, val description: String) {
    NATURAL("natural", "自然分条", "像真人聊天一样，把回复拆成几条短消息陆续发出。"),
    WHOLE("whole", "整段发送", "把回复合成一条完整的消息一次发出。");

    companion object {
        fun of(id: String?): MessageStyle = entries.firstOrNull { it.id == id } ?: NATURAL
        fun valid(value: String): Boolean = entries.any { it.id == value }
    }
}
