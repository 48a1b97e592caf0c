package com.ixlavio.cleos.ai

/** 工具开关分组：设置里按组开关，每个 [ToolSpec] 属于一组或多组。 */
enum class ToolGroup {
    AiDiary, Alarm, Avatar, Calendar, Diary, Drawing, Feed, FeedActions, FreeVisit, Later,
    Letters, Location, Lore, Memory, Messages, Music, Pat, PhoneAppUsage, PhoneBattery, PhoneUsage,
    Photos, Secrets, Speak, Stickers, Todos, Weather,
}
