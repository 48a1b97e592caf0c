/*
 * Renders the phone weather widget: a rounded card with an animated sky, a hero row for the
 * selected day, and a strip of four day tabs. resolveWxDays turns the profile's stored weather and
 * forecast into today plus the next three days, filling missing forecast entries from today's
 * values. PhoneWeatherWidgetCard keeps the selected tab index in local state and passes the chosen
 * WxDayItem to every child. When a sync callback is supplied, a launched effect fetches live
 * weather on first show and on the profile's refresh interval, and reports each result upward; the
 * card itself only reads the profile. The sky, icon, condition text and digits animate their
 * changes through infinite transitions and animated states, and State objects are passed into the
 * draw functions so that per-frame motion is read while drawing.
 */
package com.ixlavio.cleos.ui.phone

import com.ixlavio.cleos.data.PhoneWeatherDay
import com.ixlavio.cleos.data.TaPhoneProfile
import java.time.DayOfWeek
import java.time.ZonedDateTime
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import kotlin.math.roundToInt
import androidx.compose.animation.animateContentSize
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.TextUnit
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ripple
import androidx.compose.ui.text.TextStyle
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.offset
import kotlin.math.max

// Top-level weather-card helpers: weekday labels, sky and icon mapping,
// a fallback forecast builder, and the resolver that builds the four day items for the card.
private fun weekdayLabel(day: DayOfWeek): String = when (day) {
    // Maps each day of the week to the short weekday label shown in the hero row and the tabs; the
    // when covers every DayOfWeek, so it needs no else branch.
    DayOfWeek.MONDAY -> "周一"
    DayOfWeek.TUESDAY -> "周二"
    DayOfWeek.WEDNESDAY -> "周三"
    DayOfWeek.THURSDAY -> "周四"
    DayOfWeek.FRIDAY -> "周五"
    DayOfWeek.SATURDAY -> "周六"
    DayOfWeek.SUNDAY -> "周日"
}

/**
 * Returns (sky key, icon key): the first selects the WxSkyBackdrop layer, the second the hero and
 * tab icon. Snowy shares the rain pair, and any key not listed falls to cloudy and cloud.
 */
private fun mapSkyAndIcon(conditionKey: String): Pair<String, String> = when (conditionKey) {
    "sunny", "starry" -> "clear" to "sun"
    "stormy" -> "storm" to "bolt"
    "rainy", "snowy" -> "rain" to "rain"
    else -> "cloudy" to "cloud"
}

/**
 * Builds a forecast day from today's values. The condition cycles by (offset + 1) % 4, so offsets
 * 1, 2 and 3 give rainy, stormy and sunny, and the temperatures shift by +1, -2 or -3. Example:
 * offset 2 with today at 20°, low 15° and high 24° gives stormy, 18°, 13° and 22°. The clamps keep
 * temp in -25..45 and low ≤ temp ≤ high.
 */
private fun buildFallbackDay(offset: Int, baseTemp: Int, baseLow: Int, baseHigh: Int): PhoneWeatherDay {
    val cycle = listOf("sunny", "cloudy", "rainy", "stormy")
    val cond = cycle[(offset + 1) % cycle.size]
    val delta = when (offset) { 1 -> 1; 2 -> -2; else -> -3 }
    val t = (baseTemp + delta).coerceIn(-25, 45)
    val l = (baseLow + delta).coerceIn(-30, t)
    val h = (baseHigh + delta).coerceIn(t, 50)
    return PhoneWeatherDay(cond, t, l, h)
}

/** Today's weather on the card: the profile's stored weather, its condition read at the current hour. */
fun resolvePhoneWeather(profile: TaPhoneProfile, now: ZonedDateTime): ResolvedWeather {
    val conditionKey = PhoneWeatherMapper.normalizeConditionKey(profile.weatherCondition, now.hour)
    // isNight is true for hours 0 through 5 and 19 through 23; hours 6 through 18, inclusive,
    // count as day.
    return ResolvedWeather(
        conditionKey = conditionKey,
        shortLabel = PhoneWeatherMapper.labelFor(conditionKey),
        tempC = profile.weatherTempC,
        highC = profile.weatherHighC,
        lowC = profile.weatherLowC,
        isNight = now.hour !in 6..18,
    )
}

/**
 * Always returns four items: today from resolvePhoneWeather, then the next three calendar days.
 * Forecast entries are looked up by an index equal to the day offset, so index 0 of
 * weatherForecast is never read here, and a missing index is filled by buildFallbackDay.
 */
fun resolveWxDays(profile: TaPhoneProfile, now: ZonedDateTime): List<WxDayItem> {
    val today = resolvePhoneWeather(profile, now)
    val (todaySky, todayIcon) = mapSkyAndIcon(today.conditionKey)
    val list = ArrayList<WxDayItem>(4)
    list.add(
        WxDayItem(
            dayLabel = "今天",
            tabLabel = "今天",
            skyKey = todaySky,
            iconKey = todayIcon,
            conditionLabel = today.shortLabel,
            highC = today.highC,
            lowC = today.lowC,
            tempC = today.tempC
        )
    )
    for (offset in 1..3) {
        // Labels come from the real weekday of now plus the offset, so a Friday gives Saturday,
        // Sunday and Monday tabs.
        val date = now.plusDays(offset.toLong())
        val day = date.dayOfWeek
        val dateLabel = weekdayLabel(day)
        val forecast = profile.weatherForecast.getOrNull(offset)
            ?: buildFallbackDay(offset, today.tempC, today.lowC, today.highC)
        // Forecast days are normalized as at midday
        val cond = PhoneWeatherMapper.normalizeConditionKey(forecast.condition, 12)
        val (sky, icon) = mapSkyAndIcon(cond)
        // Low and high are clamped around a temperature limited to -30..50, which keeps low ≤ temp
        // ≤ high; the temperature shown on the card uses the narrower -25..45 range below.
        val temp = forecast.tempC.coerceIn(-30, 50)
        var low = forecast.lowC.coerceIn(-30, temp)
        var high = forecast.highC.coerceIn(temp, 50)
        // After clamping, high can only equal low when low, temp and high all coincide; the span
        // is then rebuilt from the unclamped tempC, so 20° for all three becomes low 18° and high
        // 23°.
        if (high <= low) { high = forecast.tempC + 3; low = forecast.tempC - 2 }
        list.add(
            WxDayItem(
                dayLabel = dateLabel,
                tabLabel = dateLabel,
                skyKey = sky,
                iconKey = icon,
                conditionLabel = PhoneWeatherMapper.labelFor(cond),
                highC = high,
                lowC = low,
                tempC = forecast.tempC.coerceIn(-25, 45)
            )
        )
    }
    return list
}

/**
 * Composes the card for one profile at time now. A tap opens weather editing unless layout editing
 * is on, while a long press always calls onEnterEditLayout; the tabs also ignore taps during
 * layout editing. No ripple indication is attached to the card click.
 */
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
    // Recomputed only when a weather field, the date or the hour changes; the hour is a key
    // because resolveWxDays passes now.hour into normalizeConditionKey and into isNight.
    val days = remember(
        profile.weatherCondition, profile.weatherTempC,
        profile.weatherLowC, profile.weatherHighC, profile.weatherForecast,
        now.toLocalDate(), now.hour,
    ) { resolveWxDays(profile, now) }

    // The tab index survives recomposition but resets when the card leaves composition; coerceIn
    // keeps it inside days even if the list were shorter.
    val selectedTab = remember { mutableIntStateOf(0) }
    val safeTab = selectedTab.intValue.coerceIn(0, days.lastIndex)
    val selectedDay = days[safeTab]
    val rawCity = profile.weatherCity.trim()
    // needsCityHeal and neverSynced both make the fetch below drop the displayed city and, if
    // permitted, try location.
    val needsCityHeal = PhoneWeatherMapper.isPlaceholderOrPinyinCity(rawCity)
    val displayCity = if (rawCity.isNotBlank()) rawCity else "龙岗区"
    // 从未同步 + 显示默认占位：尝试定位自动填本地城市。
    val neverSynced = profile.weatherUpdatedAt == 0L && displayCity == "龙岗区"

    // A change to any of these keys cancels the running fetch loop and starts a new one, so a new
    // weatherUpdatedAt resets the timing. The key is onAutoSynced != null rather than the lambda
    // itself, so a new lambda instance alone does not restart the effect.
    LaunchedEffect(displayCity, profile.weatherRefreshMinutes, profile.weatherUpdatedAt, needsCityHeal, neverSynced, onAutoSynced != null) {
        if (onAutoSynced == null) return@LaunchedEffect
        val refreshMin = profile.weatherRefreshMinutes
        // Converts minutes to milliseconds: a refresh of 30 gives 1,800,000 ms, and 0 or a
        // negative value turns periodic refresh off.
        val intervalMs = refreshMin * 60_000L
        // When the city needs healing or has never synced, the fetch gets an empty city instead of
        // the displayed one; trying location also requires PhoneLocation.allowed.
        val fetchCity = if (needsCityHeal || neverSynced) "" else displayCity
        val tryLocate = PhoneLocation.allowed(context) && (needsCityHeal || neverSynced || displayCity == "龙岗区")
        // 未到刷新间隔（或未开启刷新）且非占位城市 → 跳过首次拉取
        val fetchNow = needsCityHeal || neverSynced ||
            (intervalMs > 0L && System.currentTimeMillis() - profile.weatherUpdatedAt >= intervalMs)
        // With a 30-minute interval and a last update 40 minutes ago, the first fetch runs at
        // once; with an update 10 minutes ago it is skipped and the loop waits. A null result from
        // fetchRealPhoneWeather is not reported.
        if (fetchNow) {
            val first = fetchRealPhoneWeather(context, fetchCity, tryLocate)
            first?.let { onAutoSynced(it) }
        }
        // Without a positive interval the effect ends after the optional first fetch.
        if (intervalMs <= 0L) return@LaunchedEffect
        while (isActive) {
            // elapsed is measured from the weatherUpdatedAt captured when this effect started, and
            // coerceAtLeast(0) covers a timestamp ahead of the clock. Waits are never shorter than
            // one minute: with 30 minutes and 10 elapsed the loop sleeps 20 minutes, and once
            // elapsed passes the interval it sleeps 60 s between fetches.
            val elapsed = (System.currentTimeMillis() - profile.weatherUpdatedAt).coerceAtLeast(0L)
            val waitMs = (intervalMs - elapsed).coerceAtLeast(60_000L)
            delay(waitMs)
            val fetched = fetchRealPhoneWeather(context, fetchCity, tryLocate)
            fetched?.let { onAutoSynced(it) }
        }
    }

    // The shadow, clip and border share this shape, so all three follow the same 22 dp corners.
    val shape = RoundedCornerShape(22.dp)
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

        // The backdrop uses matchParentSize and takes no part in measurement, so this Column alone
        // sets the card height and the sky stretches to fit it.
        Column(Modifier.fillMaxWidth()) {
            // ── hero 区：city · day-label / 温度 + condition / icon ─────────────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 12.dp, end = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text column whatever the 46 dp icon and the 8 dp spacer
                // leave, so a long city name is ellipsized instead of pushing the icon out.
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
                        // Only the day label morphs on a tab change; the city and the dot stay
                        // still.
                        WxMorphDayText(dayLabel = selectedDay.dayLabel)
                    }
                    Row(
                        modifier = Modifier.padding(top = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The temperature and the high/low line go through WxAnimatedDigitGroup,
                        // so switching tabs animates only the characters that differ, compared
                        // from the right.
                        WxAnimatedDigitGroup(
                            value = "${selectedDay.tempC}°",
                            fontSize = 36.sp,
                            lineHeight = 40.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = Color.White,
                        )
                        Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                            // The condition label swaps with its own slide, fade and blur timing,
                            // which is separate from the digits.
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

/**
 * Animated sky backdrop: per-condition layers fade in and out as [skyKey]
 * changes, drawn on a canvas together with the drift, rain and flash loops.
 */
@Composable
private fun WxSkyBackdrop(skyKey: String, modifier: Modifier = Modifier) {
    // All four loops share one infinite transition, so they start together and keep running even
    // while their layer is hidden.
    val infinite = rememberInfiniteTransition(label = "wxSkyInfinite")
    val drift = infinite.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            tween(WxMotionTokens.DriftDurMs, easing = FastOutSlowInEasing), RepeatMode.Reverse,
        ),
        label = "wxDrift",
    )
    // driftCool runs the other way, from 1 to 0, on its own period, so the warm and cool glows do
    // not move in step.
    val driftCool = infinite.animateFloat(
        initialValue = 1f, targetValue = 0f,
        animationSpec = infiniteRepeatable(
            tween(20_800, easing = FastOutSlowInEasing), RepeatMode.Reverse,
        ),
        label = "wxDriftCool",
    )
    // rainPhase restarts linearly from 0 to 1 each cycle; drawRainStreaks adds a per-drop offset
    // so the streaks are spread across the fall.
    val rainPhase = infinite.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(WxMotionTokens.RainDurMs, easing = LinearEasing), RepeatMode.Restart),
        label = "wxRainPhase",
    )
    // One thunderclap per 7s cycle: a sharp primary flash, a quick dim afterglow,
    // a smaller secondary flash, then off.
    val flashAlpha = infinite.animateFloat(
        initialValue = 0f, targetValue = 0f,
        animationSpec = infiniteRepeatable(
            keyframes {
                durationMillis = WxMotionTokens.FlashDurMs
                0f at 0
                0f at 6020
                0.40f at 6160
                0.08f at 6230
                0.30f at 6370
                0f at 7000
            },
            RepeatMode.Restart,
        ),
        label = "wxFlash",
    )
    // Each layer's alpha targets 1 only for the matching skyKey, so on a change the old layer
    // fades out while the new one fades in over the same SkyFadeMs; a key matching none fades all
    // four out.
    val clearAlpha = animateFloatAsState(
        if (skyKey == "clear") 1f else 0f, tween(WxMotionTokens.SkyFadeMs, easing = FastOutSlowInEasing), label = "clearAlpha",
    )
    val cloudyAlpha = animateFloatAsState(
        if (skyKey == "cloudy") 1f else 0f, tween(WxMotionTokens.SkyFadeMs, easing = FastOutSlowInEasing), label = "cloudyAlpha",
    )
    val rainAlpha = animateFloatAsState(
        if (skyKey == "rain") 1f else 0f, tween(WxMotionTokens.SkyFadeMs, easing = FastOutSlowInEasing), label = "rainAlpha",
    )
    val stormAlpha = animateFloatAsState(
        if (skyKey == "storm") 1f else 0f, tween(WxMotionTokens.SkyFadeMs, easing = FastOutSlowInEasing), label = "stormAlpha",
    )

    // Deterministic raindrop layout — same x,y each run so the rain doesn't
    // shuffle on recomposition.
    val raindrops = remember {
        // drawRainStreaks reads the first value as the horizontal position in fractions of the
        // width, the second as a phase offset in 0..1 rather than a fixed y, and the third as the
        // streak length.
        listOf(
            Triple(0.08f, 0.12f, 16.dp), Triple(0.18f, 0.54f, 13.dp), Triple(0.27f, 0.31f, 18.dp),
            Triple(0.36f, 0.78f, 14.dp), Triple(0.45f, 0.19f, 17.dp), Triple(0.54f, 0.65f, 15.dp),
            Triple(0.63f, 0.42f, 19.dp), Triple(0.72f, 0.88f, 14.dp), Triple(0.81f, 0.25f, 16.dp),
            Triple(0.90f, 0.61f, 18.dp), Triple(0.14f, 0.89f, 15.dp), Triple(0.68f, 0.08f, 17.dp),
        )
    }

    Box(modifier, contentAlignment = Alignment.TopStart) {
        // The State objects, not their values, are passed down, so the changing animation values
        // are read at draw time and frame updates invalidate drawing rather than recomposing
        // WxSkyBackdrop.
        Canvas(Modifier.fillMaxSize()) {
            drawWxSkyBackdrop(
                raindrops,
                drift,
                driftCool,
                clearAlpha,
                cloudyAlpha,
                rainAlpha,
                rainPhase,
                stormAlpha,
                flashAlpha,
            )
        }
    }
}

// ---------------------------------------------------------------------------
// Animated hero icon with cross-fade + scale + blur swap, plus idle motion
// (sun spin, cloud float, drop pulse, bolt flicker).
// ---------------------------------------------------------------------------

@Composable
private fun WxAnimatedHeroIcon(
    iconKey: String,
    modifier: Modifier = Modifier,
) {
    // The idle loops run all the time for every icon; each icon's draw branch reads only the loops
    // it needs.
    val idleInfinite = rememberInfiniteTransition("wxHeroIconIdle")

    // One full turn per SpinDurMs; because the eight rays are 45° apart, the pattern looks the
    // same every eighth of a turn.
    val sunSpin = idleInfinite.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(WxMotionTokens.SpinDurMs, easing = LinearEasing),
            repeatMode = RepeatMode.Restart),
        label = "wxSunSpin",
    )

    // cloudFloat swings between -1 and 1 and is multiplied by floatPx, so the clouds bob up and
    // down by floatDistance.
    val cloudFloat = idleInfinite.animateFloat(
        initialValue = -1f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(WxMotionTokens.FloatDurMs, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse),
        label = "wxCloudFloat",
    )

    val dropPhase = idleInfinite.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(WxMotionTokens.DropDurMs, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Restart),
        label = "wxDrops",
    )

    // Steady at 1 for most of the cycle, with one short dip as the flicker.
    val boltFlicker = idleInfinite.animateFloat(
        initialValue = 1f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = keyframes {
                // The cycle is 6000 ms: the bolt stays at full strength until 4200 ms, dips to
                // 0.55 at 4440 ms and is back at 1 by 4680 ms.
                durationMillis = 6000f.roundToInt()
                1f at 0
                1f at 4200
                0.55f at 4440
                1f at 4680
                1f at 6000
            },
            repeatMode = RepeatMode.Restart),
        label = "wxBoltFlicker",
    )

    // Converted from dp to pixels for the current density so the draw code can use it directly.
    val floatPx = with(LocalDensity.current) { WxMotionTokens.floatDistance.toPx() }
    // All four icons stay composed and each animates toward visible or hidden, so the outgoing and
    // incoming icons cross-fade at the same time.
    val allIcons = remember { listOf("sun", "cloud", "rain", "bolt") }

    Box(modifier, contentAlignment = Alignment.Center) {
        allIcons.forEach { icon ->
            val isActive = iconKey == icon
            // The active icon goes to alpha 1, scale 1 and no blur; the inactive ones go to alpha
            // 0, scale 0.25 and iconSwapBlur, all with the same duration and easing.
            val alpha by animateFloatAsState(
                if (isActive) 1f else 0f,
                tween(WxMotionTokens.IconSwapDurMs, easing = WxMotionTokens.iconSwapEase),
                label = "iconAlpha_$icon",
            )
            val scale by animateFloatAsState(
                if (isActive) 1f else 0.25f,
                tween(WxMotionTokens.IconSwapDurMs, easing = WxMotionTokens.iconSwapEase),
                label = "iconScale_$icon",
            )
            val blur by animateDpAsState(
                if (isActive) 0.dp else WxMotionTokens.iconSwapBlur,
                tween(WxMotionTokens.IconSwapDurMs, easing = WxMotionTokens.iconSwapEase),
                label = "iconBlur_$icon",
            )

            // Icons below 1% alpha get no canvas, so at rest only the active icon is drawn.
            if (alpha > 0.01f) {
                Canvas(
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // Scale and alpha are set in the graphics layer, so they apply when
                            // drawing, around the layer's centre, without changing layout.
                            this.scaleX = scale
                            this.scaleY = scale
                            this.alpha = alpha
                        }
                        .then(
                            if (blur > 0.1.dp) Modifier.blur(blur) else Modifier
                        )
                ) {
                    drawHeroIcon(icon, floatPx, sunSpin, cloudFloat, dropPhase, boltFlicker)
                }
            }
        }
    }
}

// Draws the outlined hero icon for the given weather key; the animation states are read while drawing.
private fun DrawScope.drawHeroIcon(
    key: String,
    floatPx: Float,
    sunSpin: State<Float>,
    cloudFloat: State<Float>,
    dropPhase: State<Float>,
    boltFlicker: State<Float>,
) {
    // Coordinates are fractions of the canvas size, so the icon scales with its modifier size
    // while the stroke stays at 2.6 dp.
    val w = size.width
    val h = size.height
    val stroke = 2.6.dp.toPx()
    when (key) {
        "sun" -> {
            val c = Offset(w * 0.5f, h * 0.5f)
            // r is 19% of the width and the rays run from 1.48 r to 1.98 r, so on a 100 px canvas
            // each ray spans about 28 to 38 px from the centre.
            val r = w * 0.19f
            drawCircle(WxMotionTokens.sunColor, radius = r, center = c, style = Stroke(width = stroke))
            // Only the rays sit inside the rotate block; the circle stays fixed.
            rotate(sunSpin.value, pivot = c) {
                repeat(8) { i ->
                    val ang = i * 45.0 * Math.PI / 180.0
                    val start = Offset(
                        c.x + (r * 1.48f * kotlin.math.cos(ang)).toFloat(),
                        c.y + (r * 1.48f * kotlin.math.sin(ang)).toFloat(),
                    )
                    val end = Offset(
                        c.x + (r * 1.98f * kotlin.math.cos(ang)).toFloat(),
                        c.y + (r * 1.98f * kotlin.math.sin(ang)).toFloat(),
                    )
                    drawLine(WxMotionTokens.sunColor, start, end, strokeWidth = stroke, cap = StrokeCap.Round)
                }
            }
        }
        "bolt" -> {
            // The bolt's alpha follows the flicker directly, so it dims to 0.55 during the dip.
            val flashColor = WxMotionTokens.sunColor.copy(alpha = boltFlicker.value.coerceIn(0f, 1f))
            // The stroke thins to 97% while the flicker is below 0.8, which happens only inside
            // the dip.
            val flashServo = if (boltFlicker.value < 0.8f) 0.97f else 1f
            // A six-point closed outline with its top tip at (0.54, 0.14) and its bottom tip at
            // (0.44, 0.86), in fractions of the canvas.
            val path = Path().apply {
                moveTo(w * 0.54f, h * 0.14f)
                lineTo(w * 0.28f, h * 0.54f)
                lineTo(w * 0.49f, h * 0.54f)
                lineTo(w * 0.44f, h * 0.86f)
                lineTo(w * 0.72f, h * 0.44f)
                lineTo(w * 0.51f, h * 0.44f)
                close()
            }
            val c = Offset(w * 0.5f, h * 0.5f)
            rotate(0f, pivot = c) {
                drawPath(
                    path,
                    color = flashColor,
                    style = Stroke(
                        width = stroke * flashServo,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                    ),
                )
            }
        }
        "rain" -> {
            // The rain icon lifts the cloud 3 dp above the plain cloud position to leave room for
            // the drops below it.
            val lift = cloudFloat.value * floatPx
            drawOutlineCloud(w, h, lift - 3.dp.toPx(), stroke, Color.White)
            val xs = listOf(0.35f, 0.5f, 0.65f)
            // Phase offsets of 0, 0.35 and 0.7 stagger the three drops across one dropPhase cycle.
            val phases = listOf(0f, 0.35f, 0.7f)
            xs.forEachIndexed { i, x ->
                val t = (dropPhase.value + phases[i]) % 1f
                // Alpha rises linearly over the first 30% of a drop's cycle and falls over the
                // remaining 70%; t = 0.15 and t = 0.65 both give 0.5, and the peak is at t = 0.3.
                val al = if (t < 0.3f) t / 0.3f else 1f - ((t - 0.3f) / 0.7f)
                // Each drop starts at 72% of the height and falls 10 dp per cycle as a 6 dp line.
                val y = h * 0.72f + 10.dp.toPx() * t
                drawLine(
                    Color.White.copy(alpha = al.coerceIn(0f, 1f)),
                    Offset(w * x, y),
                    Offset(w * x, y + 6.dp.toPx()),
                    strokeWidth = 2.4.dp.toPx(),
                    cap = StrokeCap.Round,
                )
            }
        }
        "cloud" -> {
            val lift = cloudFloat.value * floatPx
            drawOutlineCloud(w, h, lift, stroke, Color.White)
        }
        else -> {
            // unknown keys draw nothing
        }
    }
}

/**
 * Outlines a cloud from three cubic curves around a centre line at half height plus dy, so a
 * positive dy moves it down; close() joins the end back to the start with a straight bottom edge
 * at cy + 0.18 h.
 */
private fun DrawScope.drawOutlineCloud(w: Float, h: Float, dy: Float, stroke: Float, c: Color) {
    val cy = h * 0.5f + dy
    val path = Path().apply {
        moveTo(w * 0.28f, cy + h * 0.18f)
        cubicTo(w * 0.12f, cy + h * 0.18f, w * 0.12f, cy - h * 0.04f, w * 0.27f, cy - h * 0.05f)
        cubicTo(w * 0.30f, cy - h * 0.25f, w * 0.62f, cy - h * 0.26f, w * 0.67f, cy - h * 0.06f)
        cubicTo(w * 0.84f, cy - h * 0.05f, w * 0.86f, cy + h * 0.18f, w * 0.70f, cy + h * 0.18f)
        close()
    }
    drawPath(
        path,
        color = c,
        style = Stroke(
            width = stroke,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        ),
    )
}

// Day label that dims and blurs out, swaps its text, then fades back in whenever dayLabel changes.
@Composable
private fun WxMorphDayText(
    dayLabel: String,
    modifier: Modifier = Modifier,
) {
    // displayed lags behind dayLabel, so the old text stays visible while it dims.
    var displayed by remember { mutableStateOf(dayLabel) }
    var animating by remember { mutableStateOf(false) }
    // The swap happens halfway: 90 ms to dim and blur, swap the text, then 90 ms more before
    // animating is cleared. A new dayLabel during this cancels the coroutine and restarts it
    // against whatever is displayed at that moment; the else branch clears animating when the
    // label returns to the text already shown.
    LaunchedEffect(dayLabel) {
        if (dayLabel != displayed) {
            animating = true
            delay(90L)
            displayed = dayLabel
            delay(90L)
            animating = false
        } else {
            animating = false
        }
    }
    // Alpha and blur use a 90 ms tween with no delay, matching each delay above, so each half of
    // the morph finishes as its delay ends.
    val alpha by animateFloatAsState(
        targetValue = if (animating) 0.25f else 1f,
        animationSpec = tween(
            90,
            0,
            WxMotionTokens.textMorphEase,
        ),
        label = "dayMorphAlpha",
    )
    val blurPx by animateDpAsState(
        targetValue = if (animating) WxMotionTokens.textMorphBlur else 0.dp,
        animationSpec = tween(
            90,
            0,
            WxMotionTokens.textMorphEase,
        ),
        label = "dayMorphBlur",
    )
    // animateContentSize eases width changes over 240 ms when the new label is longer or shorter.
    Text(
        text = displayed,
        modifier = modifier
            .animateContentSize(tween(240, 0, WxMotionTokens.textMorphEase))
            .alpha(alpha)
            .then(if (blurPx > 0.1.dp) Modifier.blur(blurPx) else Modifier),
        color = WxMotionTokens.mutedText,
        fontSize = 11.5.sp,
        lineHeight = 15.sp,
    )
}

// Swaps a condition label when its text changes: the old text slides, fades and blurs
// out, then the new text animates back in.
@Composable
private fun WxSwapConditionText(label: String, modifier: Modifier = Modifier) {
    var displayed by remember { mutableStateOf(label) }
    // phase is -1 while the old text leaves, 1 for the short moment the new text is placed below,
    // and 0 at rest.
    var phase by remember { mutableIntStateOf(0) }

    // If the label is already shown nothing happens. Otherwise the old text animates out over
    // TextSwapDurMs, the text is replaced while invisible, and after a 16 ms pause phase 0 lets
    // the new text animate in.
    LaunchedEffect(label) {
        if (label == displayed) return@LaunchedEffect
        // Phase -1: out animation
        phase = -1
        kotlinx.coroutines.delay(WxMotionTokens.TextSwapDurMs.toLong())
        // Swap text (invisible)
        displayed = label
        // Phase 1: in animation
        phase = 1
        kotlinx.coroutines.delay(16)
        phase = 0
    }

    val density = LocalDensity.current
    // Remembered per density, so the pixel distance is recomputed when the density changes.
    val distPx = remember(density) { with(density) { WxMotionTokens.textSwapDistance.toPx() } }

    // In phase 1 every animation has zero duration, so the text jumps to distPx below, transparent
    // and blurred, with no visible motion; phase 0 then eases it up to 0 and full opacity. Phase
    // -1 moves it up by distPx while it fades.
    val alpha by animateFloatAsState(
        targetValue = when (phase) { 0 -> 1f; else -> 0f },
        animationSpec = tween(
            durationMillis = if (phase == 1) 0 else WxMotionTokens.TextSwapDurMs,
            easing = WxMotionTokens.textSwapEase
        ),
        label = "condAlpha"
    )
    val translateY by animateFloatAsState(
        targetValue = when (phase) { -1 -> -distPx; 1 -> distPx; else -> 0f },
        animationSpec = tween(
            durationMillis = if (phase == 1) 0 else WxMotionTokens.TextSwapDurMs,
            easing = WxMotionTokens.textSwapEase
        ),
        label = "condY"
    )
    val blur by animateDpAsState(
        targetValue = when (phase) { 0 -> 0.dp; else -> WxMotionTokens.textSwapBlur },
        animationSpec = tween(
            durationMillis = if (phase == 1) 0 else WxMotionTokens.TextSwapDurMs,
            easing = WxMotionTokens.textSwapEase
        ),
        label = "condBlur"
    )

    Text(
        displayed,
        color = Color.White,
        fontSize = 12.5.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 16.sp,
        modifier = modifier
            .graphicsLayer {
                this.alpha = alpha
                this.translationY = translateY
            }
            .then(
                if (blur > 0.1.dp) Modifier.blur(blur) else Modifier
            )
    )
}

// Animated digit group that animates only the characters that changed since the previous value,
// comparing the two values aligned from the right.
@Composable
private fun WxAnimatedDigitGroup(
    value: String, color: Color, fontSize: TextUnit, lineHeight: TextUnit, fontWeight: FontWeight,
    modifier: Modifier = Modifier,
) {
    // prev holds the value last compared against, gen increments on every change so each child
    // character restarts its animation, and animIdx holds the indices to animate.
    var prev by remember { mutableStateOf(value) }
    var gen by remember { mutableIntStateOf(0) }
    var animIdx by remember { mutableStateOf<Set<Int>>(emptySet()) }
    // Characters are compared aligned from the right: 18° → 21° marks indices 0 and 1 and leaves °
    // still; 9° → 12° marks index 0, which has no counterpart, and index 1. On first composition
    // animIdx is empty, so the initial value appears without motion.
    LaunchedEffect(value) {
        if (value != prev) {
            val s = mutableSetOf<Int>(); val pl = prev.length
            value.indices.forEach { i ->
                val fromRight = value.length - i
                val pi = pl - fromRight
                val pc = if (pi >= 0 && pi < pl) prev[pi] else null
                if (pc == null || value[i] != pc) s.add(i)
            }
            // Nothing differs by position: animate every character.
            if (s.isEmpty() && value.isNotEmpty()) value.indices.forEach { s.add(it) }
            // The all-characters fallback above applies when the new value is a right-aligned
            // suffix of prev, as in 12° → 2°, where 2 and ° match by position.
            animIdx = s; prev = value; gen++
        }
    }
    Row(modifier, Arrangement.Start, Alignment.Bottom) {
        // slot counts only animated digits, so 18° → 21° gives slots 0 and 1, while the ° and any
        // unchanged or non-digit character get 0.
        var slot = 0
        value.forEachIndexed { i, c ->
            val md = i in animIdx; val s = if (md && c.isDigit()) slot++ else 0
            WxAnimatedDigitChar(c, gen, md, s, color, fontSize, lineHeight, fontWeight)
        }
    }
}

@Composable
private fun WxAnimatedDigitChar(
    c: Char,
    generation: Int,
    animate: Boolean,
    staggerSlot: Int,
    color: Color,
    fontSize: TextUnit,
    lineHeight: TextUnit,
    fontWeight: FontWeight
) {
    // Hide the digit as soon as the value changes (generation bumps).
    var settled by remember(generation, c, animate) { mutableStateOf(!animate) }
    // settled is keyed on generation, c and animate, so it starts as !animate in the same
    // composition that brings the change, and an animated character is hidden from the first frame
    // instead of only after this effect runs.
    LaunchedEffect(generation, c, animate) {
        if (animate) {
            settled = false
            // Stagger by position so digits cascade left->right instead of all revealing at once.
            val delayMs = (staggerSlot.coerceAtMost(3)) * WxMotionTokens.DigitStaggerMs
            // Slots above 3 wait as long as slot 3 and slot 0 starts at once; slot 5, for example,
            // waits 3 × DigitStaggerMs.
            if (delayMs > 0) delay(delayMs.toLong())
            settled = true
        } else {
            settled = true
        }
    }

    // Reveal from below: translate 100%->0 while the blur clears. Progress uses `digitEase`,
    // the blur uses `easeSmoothOut`.
    val progress by animateFloatAsState(
        targetValue = if (settled) 1f else 0f,
        animationSpec = tween(WxMotionTokens.DigitDurMs, easing = WxMotionTokens.digitEase),
        label = "wxDigitProgress",
    )
    val blurPx by animateDpAsState(
        targetValue = if (settled) 0.dp else WxMotionTokens.digitBlur,
        animationSpec = tween(WxMotionTokens.DigitDurMs, easing = WxMotionTokens.easeSmoothOut),
        label = "wxDigitBlur",
    )
    val density = LocalDensity.current
    val distPx = remember(density) { with(density) { WxMotionTokens.digitDistance.toPx() } }

    Text(
        text = c.toString(),
        style = TextStyle(
            color = color,
            fontSize = fontSize,
            fontWeight = fontWeight,
            // Tabular digits: every digit occupies the same advance width.
            fontFeatureSettings = "tnum",
            lineHeight = lineHeight,
        ),
        // translationY (draw phase, not layout) + alpha; start below, end at rest. Slides up into place.
        modifier = Modifier
            .graphicsLayer {
                // At progress 0 the character sits distPx below its place and is transparent; at
                // 0.5 it is halfway up and half opaque.
                translationY = (1f - progress) * distPx
            }
            .alpha(progress.coerceIn(0f, 1f))
            .then(if (blurPx > 0.1.dp) Modifier.blur(blurPx) else Modifier),
        softWrap = false,
        maxLines = 1,
    )
}

/**
 * A static version of the hero icons for the tab strip, tinted with the tab's text color and drawn
 * with thinner strokes. Unlike drawHeroIcon, any key other than cloud, sun and rain draws the
 * bolt.
 */
@Composable
private fun WxMiniTabIcon(iconKey: String, tint: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val strokeW = 1.4.dp.toPx()
        when (iconKey) {
            "cloud" -> drawOutlineCloud(w, h, 0f, strokeW, tint)
            "sun" -> {
                val c = Offset(w * 0.5f, h * 0.5f)
                // r is 21% of the width and the rays run from 1.45 r to 1.95 r, slightly different
                // proportions from the hero sun.
                val r = w * 0.21f
                drawCircle(tint, r, c, style = Stroke(width = strokeW))
                repeat(8) { i ->
                    val a = (i * 45.0) * PI / 180.0
                    val p1 = Offset(c.x + (r * 1.45f * cos(a)).toFloat(), c.y + (r * 1.45f * sin(a)).toFloat())
                    val p2 = Offset(c.x + (r * 1.95f * cos(a)).toFloat(), c.y + (r * 1.95f * sin(a)).toFloat())
                    drawLine(tint, p1, p2, strokeWidth = strokeW, cap = StrokeCap.Round)
                }
            }
            "rain" -> {
                drawOutlineCloud(w, h, -1.dp.toPx(), strokeW, tint)
                listOf(0.36f, 0.5f, 0.64f).forEach { x ->
                    drawLine(tint, Offset(w * x, h * 0.72f), Offset(w * x, h * 0.9f), strokeWidth = 1.3.dp.toPx(), cap = StrokeCap.Round)
                }
            }
            else -> {
                val p = Path().apply {
                    moveTo(w * 0.54f, h * 0.14f); lineTo(w * 0.28f, h * 0.54f); lineTo(w * 0.49f, h * 0.54f)
                    lineTo(w * 0.44f, h * 0.86f); lineTo(w * 0.72f, h * 0.44f); lineTo(w * 0.51f, h * 0.44f); close()
                }
                drawPath(p, tint, style = Stroke(strokeW, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
        }
    }
}

// Draws the layered sky backdrop: each condition layer (clear glows, clouds, rain mist, storm and
// lightning flash) fades in with its own alpha and drifts with the shared drift animations.
// The states are read here, at draw time.
private fun DrawScope.drawWxSkyBackdrop(
    raindrops: List<Triple<Float, Float, Dp>>,
    drift: State<Float>,
    driftCool: State<Float>,
    clearAlpha: State<Float>,
    cloudyAlpha: State<Float>,
    rainAlpha: State<Float>,
    rainPhase: State<Float>,
    stormAlpha: State<Float>,
    flashAlpha: State<Float>,
) {
    // Layers are drawn in the order clear, cloudy, rain, storm, and each is skipped below 1%
    // alpha, so at rest one layer draws and during a change two overlap, with the later one over
    // the earlier.
    val w = size.width
    val h = size.height
    // Both drifts move right and up in a fixed 1 : 0.6 ratio; with D as driftDistance in pixels,
    // drift 1 gives an offset of (D, -0.6 D).
    val dx = drift.value * WxMotionTokens.driftDistance.toPx()
    val dy = drift.value * -0.6f * WxMotionTokens.driftDistance.toPx()
    val cdx = driftCool.value * WxMotionTokens.driftDistance.toPx()
    val cdy = driftCool.value * -0.6f * WxMotionTokens.driftDistance.toPx()

    // Clear -------------------------------------------------------------
    if (clearAlpha.value > 0.01f) {
        // Clear sky: a blue gradient, a warm glow centred 10 dp beyond the bottom-right corner,
        // and a cool glow near the upper left; both glow radii grow by up to 8% with their drift.
        drawRect(Brush.verticalGradient(0f to Color(0xFF1F6FD1), 0.55f to Color(0xFF2F7FDB), 1f to Color(0xFF3B8AE0)),
            alpha = clearAlpha.value)
        // The gradient and the circle use the same centre and radius, and the gradient stop turns
        // transparent at 65%, so the glow fades out before the circle's edge.
        drawCircle(
            Brush.radialGradient(
                0f to Color(0xFFFFC878).copy(alpha = clearAlpha.value * 0.34f), 0.65f to Color.Transparent,
                center = Offset(w + 10.dp.toPx() + dx, h + 10.dp.toPx() + dy),
                radius = 120.dp.toPx() * (1f + drift.value * 0.08f),
            ),
            radius = 120.dp.toPx() * (1f + drift.value * 0.08f),
            center = Offset(w + 10.dp.toPx() + dx, h + 10.dp.toPx() + dy),
        )
        drawCircle(
            Brush.radialGradient(
                0f to Color(0xFF6EBEFF).copy(alpha = clearAlpha.value * 0.32f), 0.68f to Color.Transparent,
                center = Offset(10.dp.toPx() + cdx, 70.dp.toPx() + cdy),
                radius = 140.dp.toPx() * (1f + driftCool.value * 0.08f),
            ),
            radius = 140.dp.toPx() * (1f + driftCool.value * 0.08f),
            center = Offset(10.dp.toPx() + cdx, 70.dp.toPx() + cdy),
        )
    }

    // Cloudy ------------------------------------------------------------
    if (cloudyAlpha.value > 0.01f) {
        // The glow alphas are multiplied by the layer alpha, so the glows fade together with the
        // backdrop during a swap.
        drawRect(Brush.verticalGradient(listOf(Color(0xFF4E6A85), Color(0xFF7A91A8))),
            alpha = cloudyAlpha.value)
        drawCircle(
            Brush.radialGradient(
                0f to Color.White.copy(alpha = cloudyAlpha.value * 0.20f), 0.68f to Color.Transparent,
                center = Offset(w * 0.25f + dx, h * 0.56f + dy),
                radius = 150.dp.toPx(),
            ),
            radius = 150.dp.toPx(),
            center = Offset(w * 0.25f + dx, h * 0.56f + dy),
        )
        drawCircle(
            Brush.radialGradient(
                0f to Color.White.copy(alpha = cloudyAlpha.value * 0.16f), 0.68f to Color.Transparent,
                center = Offset(w * 0.85f + cdx, h * 0.72f + cdy),
                radius = 120.dp.toPx(),
            ),
            radius = 120.dp.toPx(),
            center = Offset(w * 0.85f + cdx, h * 0.72f + cdy),
        )
    }

    // Rain ---------------------------------------------------------------
    if (rainAlpha.value > 0.01f) {
        drawRect(Brush.verticalGradient(listOf(Color(0xFF3F5266), Color(0xFF5F7388))),
            alpha = rainAlpha.value)
        drawCircle(
            Brush.radialGradient(
                0f to Color(0xFFAAC8E6).copy(alpha = rainAlpha.value * 0.22f), 0.68f to Color.Transparent,
                center = Offset(w * 0.30f + dx, h * 0.82f + dy),
                radius = 160.dp.toPx(),
            ),
            radius = 160.dp.toPx(),
            center = Offset(w * 0.30f + dx, h * 0.82f + dy),
        )
        // The streaks take the rain layer's alpha, so they fade in and out with the layer.
        drawRainStreaks(raindrops, rainPhase.value, rainAlpha.value, w, h)
    }

    // Storm --------------------------------------------------------------
    if (stormAlpha.value > 0.01f) {
        drawRect(Brush.verticalGradient(listOf(Color(0xFF323B47), Color(0xFF56616E))),
            alpha = stormAlpha.value)
        drawCircle(
            Brush.radialGradient(
                0f to Color(0xFF8CA0BE).copy(alpha = stormAlpha.value * 0.20f), 0.68f to Color.Transparent,
                center = Offset(w * 0.80f + dx, h * 0.28f + dy),
                radius = 150.dp.toPx(),
            ),
            radius = 150.dp.toPx(),
            center = Offset(w * 0.80f + dx, h * 0.28f + dy),
        )
        // The storm reuses the same streaks, scaled by stormAlpha.
        drawRainStreaks(raindrops, rainPhase.value, stormAlpha.value, w, h)
        // Flash strength is stormAlpha × flashAlpha, so a flash during a fade is dimmer; the 0.40
        // peak at full storm gives a 40% white centre on the top edge, 70% of the way across.
        if (flashAlpha.value > 0.005f) {
            drawCircle(
                Brush.radialGradient(
                    0f to Color.White.copy(alpha = stormAlpha.value * flashAlpha.value), 0.7f to Color.Transparent,
                    center = Offset(w * 0.70f, 0f),
                    radius = w * 0.85f,
                ),
                radius = w * 0.85f,
                center = Offset(w * 0.70f, 0f),
            )
        }
    }
}

/**
 * Each drop's progress is (phase + its offset) mod 1, so phase 0.9 with offset 0.54 gives 0.44.
 * Over one cycle a streak falls from 20 dp above the top to 20 dp below the bottom while shifting
 * 32 dp left. It leans left by 14% of its length and runs from transparent at its top to 42% of
 * alpha at its bottom.
 */
private fun DrawScope.drawRainStreaks(
    drops: List<Triple<Float, Float, Dp>>,
    phase: Float,
    alpha: Float,
    w: Float,
    h: Float,
) {
    val strokeW = 1.5.dp.toPx()
    val slant = -32.dp.toPx()       // streaks shift left as they fall
    val travel = h + 40.dp.toPx()
    for ((xFrac, dropPhase, lenDp) in drops) {
        val local = ((phase + dropPhase) % 1f)
        val x0 = w * xFrac + slant * local
        val y0 = -20.dp.toPx() + travel * local
        val len = lenDp.toPx()
        drawLine(
            Brush.verticalGradient(
                listOf(Color.Transparent, Color.White.copy(alpha = alpha * 0.42f)),
                startY = y0, endY = y0 + len,
            ),
            start = Offset(x0, y0),
            end = Offset(x0 - len * 0.14f, y0 + len),
            strokeWidth = strokeW,
            cap = StrokeCap.Round,
        )
    }
}

/**
 * Lays out equal-width tabs with a sliding highlight pill behind the selected tab.
 */
@Composable
private fun WxDayTabsBar(
  days: List<WxDayItem>,
  selectedIndex: Int,
  onSelect: (Int) -> Unit,
  modifier: Modifier = Modifier,
) {
  // count is at least 1, so the width division below never divides by zero for an empty list.
  val count = max(days.size, 1)
  val pillShape = RoundedCornerShape(7.dp)

  BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
    val tabGap = 2.5.dp
    val total = maxWidth - tabGap * (count - 1)
    // For 300 dp and 4 tabs, 300 - 3 × 2.5 = 292.5 dp, so each tab is 73.125 dp and the pill for
    // index 2 sits at (73.125 + 2.5) × 2 = 151.25 dp. The Row below uses weight(1f) with the same
    // gap, so its tabs line up with these positions.
    val tabWidth = (total / count).coerceAtLeast(1.dp)
    // The highlight pill slides under the selected tab.
    val pillX by animateDpAsState((tabWidth + tabGap) * selectedIndex, tween(WxMotionTokens.TabsDurMs, easing = WxMotionTokens.tabsEase), label = "wxTabsPillX")

    // Composed before the Row, so the pill sits under the tab content inside BoxWithConstraints.
    Box(Modifier.offset(x = pillX).width(tabWidth).height(32.dp).clip(pillShape).background(WxMotionTokens.tabsPillBg))

    Row(horizontalArrangement = Arrangement.spacedBy(tabGap), verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
      days.forEachIndexed { i, day ->
        val selected = i == selectedIndex
        // Each tab has its own interaction source, so the press state is tracked per tab.
        val interaction = remember { MutableInteractionSource() }; val pressed by interaction.collectIsPressedAsState()
        // A press scales the tab down at once (0 ms) and a release eases it back to 1 over
        // PressDurMs; with indication null, this scale is the only press feedback.
        val scale by animateFloatAsState(if (pressed) WxMotionTokens.PressScale else 1f, tween(if (pressed) 0 else WxMotionTokens.PressDurMs, easing = WxMotionTokens.easeSmoothOut), label = "wxTabPress_$i")
        val labelMuted = WxMotionTokens.tabsMuted
        // Text and icon color cross-fade with the same duration and easing as the pill, so the
        // highlight and the colors change together.
        val contentColor by animateColorAsState(
          if (selected) Color.White else labelMuted,
          tween(WxMotionTokens.TabsDurMs, easing = WxMotionTokens.tabsEase),
          label = "wxTabText_$i",
        )
        Row(
          modifier = Modifier.weight(1f).height(32.dp).graphicsLayer { scaleX = scale; scaleY = scale }.clip(pillShape)
            .clickable(interactionSource = interaction, indication = null, role = Role.Tab) { onSelect(i) },
          horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          WxMiniTabIcon(day.iconKey, contentColor, Modifier.size(13.5.dp))
          Text(day.tabLabel, color = contentColor, fontSize = 11.sp, lineHeight = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1)
        }
      }
    }
  }
}
