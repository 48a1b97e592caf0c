/*
 * Defines the fixed set of tool domains, each with a key, display label and hint, and resolves a
 * text token to one of them.
 */
package com.ixlavio.cleos.ai

/**
 * 工具领域。展示名（label）与提示文案（hint）在此定义。
 */
enum class ToolDomain(val key: String, val label: String, val hint: String) {
    SCHEDULE(
        "schedule", "日程与生活",
        "查看或安排待办、闹钟、计时器、日历、天气与定位"
    ),
    MUSIC(
        "music", "音乐与一起听",
        "控制播放、查歌词、收藏歌曲、换一起听装扮或发起一起听"
    ),
    WEB_MEDIA(
        "web_media", "创作、卡片与搜图上网",
        "用 AI 生成图片、制作可运行交互卡片、本地画图、搜索网页或真实照片、看清图片细节"
    ),
    DIARY_WORLD(
        "diary_world", "日记、朋友圈与心事",
        "读写日记、逛或发朋友圈、看长信、打电话、查设定、换头像或记录自我想法"
    ),
    PHONE_SCREEN(
        "phone_screen", "屏幕与手机互动",
        "看屏幕、发气泡纸条、查电量时长、震动换壁纸、管理手机权限或模拟手机状态"
    ),
    EXTERNAL(
        "external", "外部扩展工具",
        "已接入的外部 MCP 服务能力"
    );

    companion object {
        /** 按 key、枚举名或展示名（忽略大小写与首尾空白）查找领域。 */
        fun find(token: String): ToolDomain? {
            // Lowercasing the token once lets every comparison ignore case; for example " Music "
            // becomes "music" and matches MUSIC.
            val t = token.trim().lowercase()
            // No match returns null.
            return entries.firstOrNull {
                it.key == t || it.name.lowercase() == t || it.label.lowercase() == t
            }
        }
    }
}
