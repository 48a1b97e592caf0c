package com.ixlavio.cleos.data

object FeedPostRules {
    /** The text a new post stores: trimmed and capped; a post needs text or pictures, at most nine of them. */
    fun content(text: String, pictures: List<MessageImage>): String {
        val clean = text.trim()
        require(clean.isNotEmpty() || pictures.isNotEmpty()) { "写点什么或选几张图片再发" }
        require(pictures.size <= 9) { "一条动态最多 9 张图片" }
        require(clean.length <= 2_000) { "动态最多 2000 字" }
        return clean
    }
}
