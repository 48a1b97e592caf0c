package com.ixlavio.cleos.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

// Feed 的一条贴. sourceUrl/sourceTitle 可为 null; kind 默认 "moments".
@Serializable
@Entity(tableName = "feed_posts")
data class FeedPostEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    // 作者 key
    val authorId: Long = 0,
    val content: String,
    val createdAt: Long,
    // 贴级 like
    val liked: Boolean = false,
    // 评论, null=无评论
    val comments: String? = null,
    val sourceUrl: String? = null,
    val sourceTitle: String? = null,
    val kind: String = "moments",
    val images: String? = null,
    val interactions: String? = null,
)
