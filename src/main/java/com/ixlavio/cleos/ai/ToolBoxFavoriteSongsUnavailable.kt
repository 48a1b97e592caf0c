/*
 * Throws ToolFailure for every favorite-song action, whatever song title, artist, album or
 * favorite flag is passed.
 */
package com.ixlavio.cleos.ai

internal suspend fun ToolBox.favoriteSongsUnavailable(
    id: Long,
    action: String,
    songTitle: String,
    artist: String,
    album: String,
    favorite: Boolean
): ToolOutcome {
        throw ToolFailure("当前无法管理喜欢的歌。", "无法收藏歌曲")
    }
