/*
 * Holds per-category counts of what a backup contains and renders them as one Chinese summary
 * sentence. Every count after the first seven defaults to zero. toString always prints the seven
 * core counts, adds optional segments only when their count is positive, and puts the missing
 * group-draft warnings last.
 */
package com.ixlavio.cleos.data

/**
 * backup 里装了什么的统计。
 * [images]/[voices]/[stickers] = 包了几张图/几段语音/几个表情包。
 */
data class BackupSummary(
    val tas: Int,
    val conversations: Int,
    val messages: Int,
    val diary: Int,
    val letters: Int,
    val todos: Int,
    val images: Int,
    val voices: Int = 0,
    val stickers: Int = 0,
    val favorites: Int = 0,
    val lore: Int = 0,
    val feedPosts: Int = 0,
    val groups: Int = 0,
    val groupMessages: Int = 0,
    val groupMemories: Int = 0,
    val missingGroupDraftImages: Int = 0,
    val missingGroupDraftVoices: Int = 0,
    val worldArticles: Int = 0,
    val worldNotes: Int = 0,
    val worldWritings: Int = 0,
    val worldWishes: Int = 0,
    val worldOutside: Int = 0,
    val worldBookmarks: Int = 0,
    val worldShelf: Int = 0,
    val worldPictures: Int = 0,
    val worldPictureLooks: Int = 0,
    val worldAlbumPhotos: Int = 0,
    val worldAlbumLooks: Int = 0,
    val worldJourneyTopics: Int = 0,
    val worldSerials: Int = 0
) {
    override fun toString(): String {
        // Each optional fragment carries its own leading 、 separator, so an absent fragment
        // becomes an empty string and leaves no stray punctuation.
        val v = if (voices > 0) "、${voices} 段语音" else ""
        val st = if (stickers > 0) "、${stickers} 个表情包" else ""
        val f = if (favorites > 0) "、${favorites} 条收藏" else ""
        val lo = if (lore > 0) "、${lore} 条设定" else ""
        val fp = if (feedPosts > 0) "、${feedPosts} 条动态" else ""
        // groupMessages appears only inside this fragment, so it is dropped when groups is 0; e.g.
        // groups = 2, groupMessages = 15 gives 、2 个群聊（15 条群消息）.
        val g = if (groups > 0) "、${groups} 个群聊（${groupMessages} 条群消息）" else ""
        val gm = if (groupMemories > 0) "、${groupMemories} 条群内记录" else ""
        val out = if (worldOutside > 0) "、${worldOutside} 条浏览器记录" else ""
        val album = if (worldAlbumPhotos > 0) "、${worldAlbumPhotos} 张相册照片" else ""
        // Warnings start with ； rather than 、 to set them apart from the counts.
        val miss = if (missingGroupDraftImages > 0) "；有 ${missingGroupDraftImages} 张未发送的群草稿图缺失，请重新选择" else ""
        val missV = if (missingGroupDraftVoices > 0) "；有 ${missingGroupDraftVoices} 段群语音草稿文件缺失，已有转写保留为文字草稿，没有转写的请重新录制" else ""
        // Core counts print even at zero; e.g. tas = 1 with everything else 0 gives 1 个 TA、0 段对话（0
        // 条消息）、0 篇日记、0 封信、0 条待办、0 张图.
        return "$tas 个 TA、$conversations 段对话（$messages 条消息）、$diary 篇日记、$letters 封信、$todos 条待办、$images 张图$v$st$f$lo$fp$g$gm$out$album$miss$missV"
    }
}
