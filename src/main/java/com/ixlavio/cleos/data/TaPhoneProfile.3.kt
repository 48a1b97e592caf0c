package com.ixlavio.cleos.data

import com.ixlavio.cleos.ai.ChatVibePreset
import kotlinx.serialization.Serializable

// Stored phone settings, covering wallpaper, lock screen, access control, listening, weather,
// vision and mood state, with their defaults.
@Serializable
data class TaPhoneProfile(
    val wallpaper: String? = null,                     // 壁纸 uri/路径
    val signature: String = "",                         // 手机签名
    val lockScreenEnabled: Boolean = true,              // 手机锁屏
    val themeIndex: Int = 0,                            // 主题下标
    val dismissedNotifications: Map<String, Long> = emptyMap(), // 用户清掉的系统通知（id → 清除时间）
    val notificationsClearedAt: Long = 0L,              // 上一次“全部清空”时间
    val accessControlEnabled: Boolean = true,
    val accessStatus: PhoneAccessStatus = PhoneAccessStatus.Unshared,
    val passcode: String? = null,
    val passcodeVerified: Boolean = false,
    val passcodeVerifiedAt: Long = 0L,
    val accessReason: String = "",
    val accessUpdatedAt: Long = 0L,
    val batteryAnchorLevel: Int = 82,
    val batteryAnchorAt: Long = 0L,
    val batteryCharging: Boolean = false,
    // user phone handoff.
    val userPhoneAccessAllowed: Boolean = true,
    val knownUserPhonePasscode: String? = null,
    val userPhoneUnlockedAt: Long = 0L,
    val ownedTodoIds: Set<Long> = emptySet(),
    val ownedStickerIds: Set<Long> = emptySet(),
    val albumPhotos: List<MyPhoneAlbumPhoto> = emptyList(),
    val listenTogetherSeconds: Long = 0L,
    val listenTogetherActive: Boolean = false,
    // 用户是否允许 Ta 主动邀请一起听（默认开）
    val allowTaInviteListenTogether: Boolean = true,
    // listen together visual state.
    val listenTogetherTheme: String = "current",          // 用户端主题颜色
    val listenTogetherUserFrame: String = "none",        // 用户头像框 id（none=无）
    val listenTogetherTaFrame: String = "none",          // Ta 这边的头像框 id
    val listenCustomBackground: String? = null,
    // liked songs record for the user.
    val likedSongs: List<LikedSong> = emptyList(),
    // weather app daily state and forecast model.
    val weatherCity: String = "龙岗区",
    val weatherCondition: String = "cloudy",
    val weatherTempC: Int = 20,
    val weatherLowC: Int = 18,
    val weatherHighC: Int = 24,
    val weatherTomorrowTip: String = "预计明天有小雨",
    val weatherRefreshMinutes: Int = 120,
    val weatherUpdatedAt: Long = 0L,
    // daily multi-day forecast snapshot used by the weather app.
    val weatherForecast: List<PhoneWeatherDay> = emptyList(),
    val homeCardOrder: List<String> = emptyList(),
    val homeAppOrder: List<String> = emptyList(),
    val viewedAppCounts: Map<String, Int> = emptyMap(),
    // 视觉模型开关 + 独立视觉接口
    val visionModelOn: Boolean = false,
    val visionApiBaseUrl: String = "",
    val visionApiModel: String = "",
    // Ta 的自我介绍
    val selfIdentity: String = "",
    // Ta 的心情状态
    val moodState: String = "",
    val moodUpdatedAt: Long = 0L,
    // Ta 留给自己的小心思
    val privateThoughts: List<PrivateThought> = emptyList(),
    // Ta 记到自己世界里的小物件
    val worldNotes: List<WorldWishNote> = emptyList(),
    // 聊天节奏预设（默认 LIVELY）
    val chatVibePreset: String = ChatVibePreset.LIVELY.id,
    // 智能工具路由
    val smartToolRouting: Boolean = true,
    // last low-frequency battery activity (e.g. charging).
    val lastBatteryActivity: String = "",
    val lastBatteryActivityAt: Long = 0L,
    val pinnedCards: List<PinnedCard> = emptyList(),
)
