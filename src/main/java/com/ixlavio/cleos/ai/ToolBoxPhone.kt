package com.ixlavio.cleos.ai

import kotlinx.serialization.json.JsonObject

// The user's phone status (get_phone_battery, get_phone_usage, get_app_usage, user_phone_status) and
// the photo library tools (photo, search_photos, share_photo).

/** Reads what the call asks of the phone; a refusal is the answer the model reads, with nothing read. */
internal suspend fun ToolBox.phoneStatusTool(name: String, a: JsonObject, chatId: Long, userId: Long): ToolOutcome = try {
    val source = phoneStatus ?: throw ToolFailure("这台设备上查不了手机状态，未读取数据。", "暂时不可用")
    // Only a private chat with a saved companion may read the phone.
    if (chatId <= 0 || userId <= 0) throw ToolFailure("只在私聊里查询手机状态，未读取数据。", "未读取")
    when (name) {
        ToolSpecs.phoneBattery.name -> "battery"
        ToolSpecs.phoneUsage.name -> "usage"
        ToolSpecs.phoneAppUsage.name -> "app_usage"
        else -> ToolArgs.text(a, "action")
    }.let { action ->
        when (action) {
            "battery" -> ToolOutcome(source.battery(), "看了电量")
            "usage" -> ToolOutcome(source.usage(), "看了使用时长")
            "app_usage" -> ToolOutcome(source.appUsage(), "看了应用时长")
            else -> throw ToolFailure("action 用 battery、usage 或 app_usage。", "操作无效")
        }
    }
} catch (e: ToolFailure) {
    ToolOutcome(e.result, e.note)
}

/** Photo search and share through the photo book, which keeps the results per chat and companion. */
internal suspend fun ToolBox.photoTool(name: String, a: JsonObject, chatId: Long, userId: Long): ToolOutcome {
    val book = photoBook ?: throw ToolFailure("这台设备上找不了照片。", "暂时不可用")
    val asked = if (name != ToolSpecs.photo.name) name else when (ToolArgs.text(a, "action")) {
        "search" -> ToolSpecs.searchPhotos.name
        "share" -> ToolSpecs.sharePhoto.name
        else -> throw ToolFailure("action 用 search 或 share。", "操作无效")
    }
    return book.run(asked, a, chatId, userId)
}
