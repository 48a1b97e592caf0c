/*
 * Composables for the listening UI: a collapsible top-bar capsule, an input-style mini player bar,
 * a spinning album-art disc and round control buttons. Both top-level views read one `NowPlaying`
 * snapshot and pass taps back through callbacks, so playback itself is changed elsewhere.
 * `ListeningBar` keeps a clock that ticks only while playing and uses it to ask `NowPlaying` for a
 * position, then to pick the lyric line through `Lrc.at`. `Record` keeps its own rotation angle,
 * so each disc turns on its own and holds its angle across pauses.
 */
package com.ixlavio.cleos.ui.chat

import android.graphics.Bitmap
import android.os.SystemClock
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.ai.Lrc
import com.ixlavio.cleos.ai.LyricLine
import com.ixlavio.cleos.ai.NowPlaying
import com.ixlavio.cleos.glass.Backdrop
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.liquidGlass
import com.ixlavio.cleos.glass.LocalGlassPalette
import kotlinx.coroutines.delay

// 听歌相关组件:共用的 [Record](唱片) / 可展开的 [MusicDynamicIsland](动态岛) /
// [ListeningBar](输入框样式的迷你播放条);都只订阅 [com.ixlavio.cleos.ai.NowPlaying],位置自己算。

private const val TICK_MS = 400L

/**
 * 10 × 60 × 1000 = 600,000 ms.
 */
const val PAUSED_SHOWN_MS = 10 * 60 * 1000L

/** 迷你播放条需要留出的空间。 */
val ListeningBarSpace = 58.dp

/** 顶栏动态岛式的播放胶囊:左侧唱片、中间滚动曲名、右侧均衡条;点击在展开/收起之间切换。 */
@Composable
fun MusicDynamicIsland(
    backdrop: Backdrop,
    np: NowPlaying,
    words: List<LyricLine>?,
    expanded: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalGlassPalette.current
    // 展开态盖板色:深色盖 14% 白,浅色盖 28% 白;折叠态透明。
    val overlay = when {
        // The collapsed case is checked first, so the dark/light choice only applies while
        // expanded.
        !expanded -> Color.Transparent
        palette.dark -> Color.White.copy(alpha = 0.14f)
        else -> Color.White.copy(alpha = 0.28f)
    }
    // The width floats between 104 and 160 dp at a fixed 38 dp height. Clipping to `CircleShape`
    // after the glass effect rounds the ends into a capsule, and the overlay is drawn inside that
    // clip.
    val island = modifier
        .widthIn(min = 104.dp, max = 160.dp)
        .height(38.dp)
        .liquidGlass(backdrop, style = palette.topBarTitle, shape = GlassShape.Capsule)
        .clip(CircleShape)
        .background(overlay)

    // 无涟漪的按钮语义,stateDescription 报告当前展开状态。
    val content = island.semantics {
        // Semantics come before `clickable` in the chain, so the label and state describe the same
        // node that receives the click.
        contentDescription = "正在听 ${np.title}"
        stateDescription = if (expanded) "已展开播放卡片" else "已收起播放卡片"
    }.clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
        onClickLabel = if (expanded) "收起播放卡片" else "展开播放卡片",
        role = Role.Button,
        onClick = onClick,
    )

    // The end padding is 3 dp larger than the start, which leaves room after the equalizer bars.
    Box(modifier = content.padding(start = 6.dp, end = 9.dp), contentAlignment = Alignment.Center) {
        // The title below uses `weight(1f, fill = false)`. A long title then shrinks to the space
        // that the disc and bars leave, while a short one takes only its own width.
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This is a smaller disc than the bar's 38 dp version, with a 5 dp hole to match.
            Record(art = np.art, playing = np.playing, size = 24.dp, holeSize = 5.dp)
            // 曲名过长时无限循环横向滚动。
            Text(
                np.title,
                modifier = Modifier.weight(1f, fill = false)
                    .basicMarquee(iterations = Int.MAX_VALUE, initialDelayMillis = 900, velocity = 26.dp),
                color = palette.content,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                softWrap = false,
                maxLines = 1,
            )
            // This receives the same `playing` flag as the disc, so both start and stop together.
            MusicEqualizerBars(playing = np.playing, color = palette.content)
        }
    }
}

/** 曲名后的三根均衡条:播放时上下跳动,暂停时保持静止高度。 */
@Composable
private fun MusicEqualizerBars(playing: Boolean, color: Color) {
    // 暂停时静高值,不动。
    if (!playing) {
        // These are fixed heights at 45% alpha, and no animation is created while paused.
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
            // The three static heights give an uneven resting shape instead of a flat line.
            for (h in listOf(6.dp, 10.dp, 7.dp)) {
                Box(Modifier.width(2.dp).height(h).clip(RoundedCornerShape(1.dp))
                    .background(color.copy(alpha = 0.45f)))
            }
        }
        // The early return skips `rememberInfiniteTransition`. Pausing therefore drops the
        // transition, and resuming starts it fresh.
        return
    }
    // The three animations below run at 420, 510 and 370 ms. With these different periods the bars
    // drift out of phase instead of moving in step.
    val t = rememberInfiniteTransition(label = "islandEq")
    val b0 by t.animateFloat(0.35f, 1.0f, infiniteRepeatable(tween(420, easing = FastOutSlowInEasing),
        RepeatMode.Reverse), label = "eq0")
    // This one runs from high to low, opposite to the other two, so at start the bars do not all
    // rise together.
    val b1 by t.animateFloat(0.95f, 0.3f, infiniteRepeatable(tween(510, easing = FastOutSlowInEasing),
        RepeatMode.Reverse), label = "eq1")
    val b2 by t.animateFloat(0.4f, 0.92f, infiniteRepeatable(tween(370, easing = FastOutSlowInEasing),
        RepeatMode.Reverse), label = "eq2")
    // The row is fixed at 14 dp, the largest bar height, so the capsule does not change size as
    // bars move.
    Row(Modifier.height(14.dp), horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically) {
        for (f in listOf(b0, b1, b2)) {
            // Height is 14 dp times the animated fraction. At 0.35 a bar is 4.9 dp, and at 1.0 it
            // fills all 14 dp.
            Box(Modifier.width(2.dp).height((14f * f).dp).clip(RoundedCornerShape(1.dp))
                .background(color.copy(alpha = 0.88f)))
        }
    }
}

/** 输入框样式的迷你播放条:唱片、曲名 · 歌手、当前歌词(或待机文案)以及上一首/播放暂停/下一首。
 *  整条可点击打开听歌界面。 */
@Composable
fun ListeningBar(
    backdrop: Backdrop,
    np: NowPlaying,
    words: List<LyricLine>?,
    who: String,
    onPrevious: () -> Unit,
    onToggle: () -> Unit,
    onNext: () -> Unit,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalGlassPalette.current
    // 当前时间仅用于推算播放位置以取当前歌词。
    var now by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // The effect is keyed on `np`, so each new snapshot restarts it. It sets `now` at once and
    // then refreshes it every `TICK_MS` only while that snapshot says it is playing.
    LaunchedEffect(np) {
        now = SystemClock.elapsedRealtime()
        // When paused the loop never runs, so `now` stays at the restart time and the lyric shown
        // stays fixed.
        while (np.playing) { delay(TICK_MS); now = SystemClock.elapsedRealtime() }
    }
    // This is recomputed on each 400 ms tick, which is how often the shown lyric line can change.
    val position = np.position(now)
    // -1 stands for "no lyrics" when `words` is null.
    val lyricIdx = if (words != null) Lrc.at(words, position) else -1
    // `getOrNull` turns -1 or any out-of-range index into null. Blank lyric lines also become
    // null, so the standby text is shown for them.
    val lyric = words?.getOrNull(lyricIdx)?.text?.takeIf { it.isNotBlank() }
    // The whole row opens the listening screen. The control buttons have their own `clickable`
    // modifiers, so their taps do not reach `onOpen`.
    Row(
        modifier = modifier
            .widthIn(max = 460.dp)
            .fillMaxWidth()
            .liquidGlass(backdrop, style = palette.input, shape = GlassShape.Capsule)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onOpen)
            .padding(start = 7.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Record(art = np.art, playing = np.playing, size = 38.dp, holeSize = 8.dp)
        Spacer(Modifier.width(10.dp))
        // 中:上行 `曲名 · 歌手`,下行当前歌词或待机文案。
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                buildAnnotatedString {
                    withStyle(SpanStyle(fontWeight = FontWeight.Medium)) { append(np.title) }
                    // The separator and artist are added only for a non-blank artist, which avoids
                    // a dangling " · ".
                    if (np.artist.isNotBlank()) {
                        withStyle(SpanStyle(color = palette.contentSecondary)) { append(" · " + np.artist) }
                    }
                },
                Modifier,
                palette.content,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // A current lyric wins. Without one, a blank `who` gives a generic prompt, and
            // otherwise the text names `who`.
            val sub = lyric ?: if (who.isBlank()) "正在听歌 · 点击打开听歌界面" else "和${who}一起听"
            // The crossfade runs whenever `sub` changes to another string, such as one lyric line
            // to the next or lyric to standby text.
            Crossfade(sub, label = "lyric") { txt ->
                Text(txt, Modifier, palette.contentSecondary, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
        // 右:上一首 / 播放暂停 / 下一首。
        Control(Icons.Rounded.SkipPrevious, "上一首", onPrevious)
        // Both the icon and the spoken label follow `np.playing`, so the button offers the
        // opposite action.
        Control(if (np.playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, if (np.playing) "暂停" else "接着放", onToggle)
        Control(Icons.Rounded.SkipNext, "下一首", onNext)
    }
}

/** 专辑封面圆唱片:播放中每秒转 24°,暂停时保持当前角度。每帧按 dt 累加角度(单帧最多 0.1 秒)。
 *  无封面时显示音符图标。 */
@Composable
fun Record(art: Bitmap?, playing: Boolean, size: Dp = 40.dp, holeSize: Dp = 8.dp) {
    val palette = LocalGlassPalette.current
    // `remember` keeps the angle across pauses and recompositions, so the disc resumes from where
    // it stopped.
    var angle by remember { mutableFloatStateOf(0f) }
    // The effect restarts when `playing` changes. Turning it false cancels the frame loop and
    // freezes the angle.
    LaunchedEffect(playing) {
        if (!playing) return@LaunchedEffect
        // `prev = 0` marks the first frame. That frame only records its timestamp and adds no
        // rotation.
        var prev = 0L
        while (true) {
            // Each frame adds 24° per second of elapsed time, taken modulo 360. A 16.7 ms frame
            // adds about 0.4°. The 0.1 s cap limits any stalled frame to 2.4°, so the disc never
            // jumps.
            withFrameNanos { t ->
                if (prev != 0L) angle = (angle + 24f * ((t - prev) / 1e9f).coerceIn(0f, 0.1f)) % 360f
                prev = t
            }
        }
    }
    // 已回收或尺寸为 0 的位图不使用。
    val tex = remember(art) { art?.takeIf { !it.isRecycled && it.width > 0 && it.height > 0 }?.asImageBitmap() }
    // The rotation sits in the graphics layer ahead of the clip and background, so the art turns
    // without recomposing and stays inside the circle.
    Box(Modifier.size(size).graphicsLayer { rotationZ = angle }.clip(CircleShape)
        .background(palette.content.copy(alpha = 0.12f)),
        contentAlignment = Alignment.Center) {
        if (tex != null) {
            // `Crop` fills the circle from non-square art without distorting it.
            Image(tex, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // The fallback note icon is half the disc size and also rotates with the layer.
            Icon(Icons.Rounded.MusicNote, null, Modifier.size(size * 0.5f), tint = palette.content)
        }
        // 唱片中孔:半透白圈 + 细边。
        Box(
            Modifier.size(holeSize).background(Color.White.copy(alpha = 0.85f), CircleShape)
                .border(1.dp, Color.Black.copy(alpha = 0.15f), CircleShape))
    }
}

/** 播放控制按钮(上一首/播放/下一首)。 */
@Composable
private fun Control(icon: ImageVector, label: String, onClick: () -> Unit) {
    val palette = LocalGlassPalette.current
    // The button is clipped to a circle before `clickable`, so the press indication is round. The
    // label is set on the box, and the icon itself has no description.
    Box(
        Modifier.size(34.dp).clip(CircleShape).clickable(onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, Modifier.size(22.dp), tint = palette.content)
    }
}
