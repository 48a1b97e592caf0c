package com.ixlavio.cleos.ui.phone

import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.ai.PhoneLocation
import com.ixlavio.cleos.data.TaPhoneProfile
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.time.ZonedDateTime

@Composable
fun PhoneWeatherWidgetCard(
    profile: TaPhoneProfile,
    now: ZonedDateTime,
    editingLayout: Boolean,
    onEnterEditLayout: () -> Unit,
    onEditWeather: () -> Unit,
    /** null：不上报回填，不调用天气接口。 */
    onAutoSynced: ((SyncedPhoneWeather) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The date and hour are keys, so the day list is rebuilt when the hour or day changes, not
    // every minute.
    val days = remember(
        profile.weatherCondition, profile.weatherTempC,
        profile.weatherLowC, profile.weatherHighC, profile.weatherForecast,
        now.toLocalDate(), now.hour,
    ) { resolveWxDays(profile, now) }

    val selectedTab = remember { mutableIntStateOf(0) }
    // If the list of days shrinks, the stored tab is clamped to the last day. When days is empty,
    // lastIndex is -1 and coerceIn throws, so resolveWxDays must return at least one day.
    val safeTab = selectedTab.intValue.coerceIn(0, days.lastIndex)
    val selectedDay = days[safeTab]
    val rawCity = profile.weatherCity.trim()
    val needsCityHeal = PhoneWeatherMapper.isPlaceholderOrPinyinCity(rawCity)
    // A blank city shows the default name, so neverSynced also holds for a blank city that has
    // never synced.
    val displayCity = if (rawCity.isNotBlank()) rawCity else "龙岗区"
    // 从未同步 + 显示默认占位：尝试定位自动填本地城市。
    val neverSynced = profile.weatherUpdatedAt == 0L && displayCity == "龙岗区"

    // The effect is keyed on whether the callback exists, not on the lambda itself, so a new
    // lambda on recomposition does not restart the refresh loop. A change to weatherUpdatedAt does
    // restart it and recomputes the wait.
    LaunchedEffect(displayCity, profile.weatherRefreshMinutes, profile.weatherUpdatedAt, needsCityHeal, neverSynced, onAutoSynced != null) {
        if (onAutoSynced == null) return@LaunchedEffect
        val refreshMin = profile.weatherRefreshMinutes
        val intervalMs = refreshMin * 60_000L
        // A placeholder, pinyin or never-synced city is not sent. An empty city is passed instead,
        // and tryLocate decides whether location is used.
        val fetchCity = if (needsCityHeal || neverSynced) "" else displayCity
        val tryLocate = PhoneLocation.allowed(context) && (needsCityHeal || neverSynced || displayCity == "龙岗区")
        // 未到刷新间隔（或未开启刷新）且非占位城市 → 跳过首次拉取
        val fetchNow = needsCityHeal || neverSynced ||
            (intervalMs > 0L && System.currentTimeMillis() - profile.weatherUpdatedAt >= intervalMs)
        // Placeholder or never-synced cities fetch at once. Otherwise the fetch waits until the
        // interval has passed, and a zero interval means no first fetch.
        if (fetchNow) {
            val first = fetchRealPhoneWeather(context, fetchCity, tryLocate)
            // A null result reports nothing, and the next try waits for the loop.
            first?.let { onAutoSynced(it) }
        }
        // A refresh interval of zero or less turns off periodic refresh, leaving only the possible
        // first fetch.
        if (intervalMs <= 0L) return@LaunchedEffect
        while (isActive) {
            val elapsed = (System.currentTimeMillis() - profile.weatherUpdatedAt).coerceAtLeast(0L)
            // The wait is what is left of the interval, but never less than one minute. For
            // example, a 30 min interval synced 10 min ago waits 20 min, and an overdue one waits
            // 1 min. Within one run, weatherUpdatedAt is the value the effect started with.
            val waitMs = (intervalMs - elapsed).coerceAtLeast(60_000L)
            delay(waitMs)
            val fetched = fetchRealPhoneWeather(context, fetchCity, tryLocate)
            fetched?.let { onAutoSynced(it) }
        }
    }

    val shape = RoundedCornerShape(22.dp)
    // A long press always enters layout editing. A tap opens weather settings only outside edit
    // mode.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .shadow(
                elevation = 10.dp,
                shape = shape,
                ambientColor = Color.Black.copy(alpha = 0.14f),
                spotColor = Color.Black.copy(alpha = 0.18f),
            )
            .clip(shape)
            .border(0.75.dp, Color.White.copy(alpha = 0.14f), shape)
            .combinedClickable(
                interactionSource = null,
                indication = null,
                onClickLabel = "天气卡片设置",
                role = Role.Button,
                onLongClick = onEnterEditLayout,
                onClick = { if (!editingLayout) onEditWeather() },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // sky 背景：跟随选中天的 skyKey。
        WxSkyBackdrop(skyKey = selectedDay.skyKey, modifier = Modifier.matchParentSize())

        Column(Modifier.fillMaxWidth()) {
            // ── hero 区：city · day-label / 温度 + condition / icon ─────────────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 12.dp, end = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    // "深圳 · 今日" 单行：
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            text = displayCity,
                            fontSize = 13.5.sp,
                            lineHeight = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = Color.White,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            text = "·",
                            fontSize = 11.5.sp,
                            lineHeight = 15.sp,
                            color = WxMotionTokens.mutedText,
                        )
                        WxMorphDayText(label = selectedDay.dayLabel)
                    }
                    Row(
                        modifier = Modifier.padding(top = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        WxAnimatedDigitGroup(
                            value = "${selectedDay.tempC}°",
                            fontSize = 36.sp,
                            lineHeight = 40.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = Color.White,
                        )
                        Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                            WxSwapConditionText(label = selectedDay.conditionLabel)
                            WxAnimatedDigitGroup(
                                value = "最高 ${selectedDay.highC}° · 最低 ${selectedDay.lowC}°",
                                fontSize = 11.sp,
                                lineHeight = 14.sp,
                                fontWeight = FontWeight.Normal,
                                color = WxMotionTokens.mutedText,
                            )
                        }
                    }
                }
                Spacer(Modifier.width(8.dp))
                // hero icon
                WxAnimatedHeroIcon(
                    iconKey = selectedDay.iconKey,
                    modifier = Modifier.size(46.dp),
                )
            }
            // ── day tabs：切换选中天（编辑布局时不响应） ─────────────────
            WxDayTabsBar(
                days = days,
                selectedIndex = safeTab,
                onSelect = { idx -> if (!editingLayout) selectedTab.intValue = idx },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 10.dp, top = 8.dp, end = 10.dp, bottom = 10.dp),
            )
        }
    }
}
