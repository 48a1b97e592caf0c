/*
 * Shows a tappable token-usage summary under an assistant message, which expands into an itemized
 * breakdown. TokenUsageLine builds the summary text from MessageUsage fields formatted by
 * MessageUsages.short and flips a saved expanded flag when tapped. It animates a detail panel
 * inside ChatBubbleSurface, and tapping that panel collapses it again. Each label/value detail
 * line is drawn by the private UsageRow.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixlavio.cleos.data.BubbleDecoration
import com.ixlavio.cleos.data.MessageUsage
import com.ixlavio.cleos.data.MessageUsages
import com.ixlavio.cleos.glass.LocalGlassPalette

import kotlin.math.roundToInt

/**
 * Token 用量行：assistant 气泡下方的折叠式明细。
 * - 收起：一行 "↑输入 · 缓存 82% · ↓输出 tokens" 摘要。**无缓存命中时
 *   不显示「缓存 x%」段**（cacheRate 为 null 时直接不渲染）；非 null（含 0%）才显示。
 *   思考 token 大于 0 时多出「 · 思考 X」子段。
 * - 展开：分项——模型（非空时）/ 输入 / 其中缓存命中 / 输出 / 其中思考 / 合计；
 *   多 step 时追加「共 N 次请求（含工具调用）」与逐 step 列表。
 * - 气泡化：展开明细裹进 ChatBubbleSurface，按手机上限收窄（bubbleMaxWidth()，
 *   字段对齐：标签靠左、数值靠右），min(180dp, max) 兜底让极窄屏仍能完整呈现且不越出气泡。
 * - 折叠状态存 rememberSaveable(messageId)：状态跟消息走而非 LazyColumn 位置。
 */
@Composable
fun TokenUsageLine(
    usage: MessageUsage,
    messageId: Long,
    modifier: Modifier = Modifier,
) {
    // The state is keyed on messageId, so a different messageId starts over as collapsed instead
    // of inheriting another message's flag.
    var expanded by rememberSaveable(messageId) { mutableStateOf(false) }
    val tone = LocalGlassPalette.current.contentSecondary
    // cacheRate is treated as a fraction, so 0.823 becomes 82.3 and rounds to "82%". When
    // cacheRate is null, orEmpty turns the segment into an empty string.
    val cacheLabel = usage.cacheRate?.let { " · 缓存 ${(it * 100).roundToInt()}%" }.orEmpty()
    // Both a null and a zero reasoning count drop this segment, because takeIf rejects anything
    // that is not positive.
    val reasoningInline = usage.reasoning?.takeIf { it > 0 }
        ?.let { " · 思考 ${MessageUsages.short(it)}" }.orEmpty()
    // The reasoning segment is appended after the word "tokens", so it always comes last in the
    // summary.
    val summary =
        "↑${MessageUsages.short(usage.prompt)}$cacheLabel · ↓${MessageUsages.short(usage.completion)} tokens$reasoningInline"
    Column(modifier = modifier.padding(start = 4.dp, top = 2.dp)) {
        // Passing null for both the interaction source and the indication removes the ripple. Each
        // tap inverts the flag, so the summary both opens and closes the panel.
        Text(
            text = summary,
            fontSize = 11.sp,
            color = tone.copy(alpha = 0.8f),
            modifier = Modifier.clickable(interactionSource = null, indication = null) { expanded = !expanded },
        )
        // Both animations are anchored at the top edge. The panel grows over 240 ms and shrinks
        // over 180 ms, so it unfolds and folds directly beneath the summary.
        AnimatedVisibility(
            visible = expanded,
            enter = expandVertically(
                animationSpec = tween(240, easing = FastOutSlowInEasing),
                expandFrom = Alignment.Top,
            ),
            exit = shrinkVertically(
                animationSpec = tween(180, easing = FastOutSlowInEasing),
                shrinkTowards = Alignment.Top,
            ),
        ) {
            // 展开明细裹进气泡，点明细收起；宽度不超过手机气泡上限（bubbleMaxWidth()）。
            val maxWidth = bubbleMaxWidth()
            // Tapping anywhere in the panel only sets expanded to false, so the panel can close
            // but never reopen itself. The ink colour handed to the content lambda drives every
            // text colour inside.
            ChatBubbleSurface(
                decoration = BubbleDecoration(),
                isUser = false,
                horizontalPadding = 12,
                verticalPadding = 8,
                modifier = Modifier
                    .padding(top = 4.dp)
                    .widthIn(max = maxWidth)
                    .clickable(interactionSource = null, indication = null) { expanded = false },
            ) { ink ->
                val dim = ink.copy(alpha = ink.alpha * 0.72f)
                // 最小宽度 min(180dp, maxWidth)，上限 maxWidth：极窄屏下 min 也不越过上限。
                Column(
                    modifier = Modifier.widthIn(min = minOf(180.dp, maxWidth), max = maxWidth),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    // A blank model name skips the row entirely rather than rendering an empty
                    // value.
                    if (usage.model.isNotBlank()) {
                        UsageRow(label = "模型", value = usage.model, ink = ink)
                    }
                    // "%,d" groups digits using the default locale, so 12345 prints as "12,345" in
                    // an English locale.
                    UsageRow(label = "输入", value = String.format("%,d", usage.prompt), ink = ink)
                    // This row depends on cached, not on cacheRate. If cached is set but cacheRate
                    // is null, pct falls back to 0 and the row shows "(0%)".
                    if (usage.cached != null) {
                        val pct = ((usage.cacheRate ?: 0f) * 100).roundToInt()
                        UsageRow(
                            label = "其中缓存命中",
                            value = "${String.format("%,d", usage.cached)} ($pct%)",
                            ink = ink,
                        )
                    }
                    UsageRow(label = "输出", value = String.format("%,d", usage.completion), ink = ink)
                    // Unlike the summary, this row appears even when reasoning is 0, as long as it
                    // is non-null.
                    if (usage.reasoning != null) {
                        UsageRow(label = "其中思考", value = String.format("%,d", usage.reasoning), ink = ink)
                    }
                    UsageRow(label = "合计", value = String.format("%,d", usage.total), ink = ink)
                    // The per-step breakdown is shown only when there are at least two steps.
                    if (usage.steps.size > 1) {
                        Spacer(Modifier.height(4.dp))
                        HorizontalDivider(color = ink.copy(alpha = ink.alpha * 0.15f))
                        Spacer(Modifier.height(4.dp))
                        Text(text = "共 ${usage.steps.size} 次请求（含工具调用）", fontSize = 12.sp, color = dim)
                        // i is zero-based, so the first step is labelled 1. A step with null
                        // cached omits its cache part.
                        usage.steps.forEachIndexed { i, step ->
                            val cl = step.cached?.let { " 缓存 ${MessageUsages.short(it)}" }.orEmpty()
                            Text(
                                text = "第 ${i + 1} 次  ↑${MessageUsages.short(step.prompt)} ↓${MessageUsages.short(step.completion)}$cl",
                                fontSize = 12.sp,
                                color = dim,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** 左标签 / 右值两端对齐一行（值右对齐，宽气泡下标签与数值分居两侧）。值用省略号防溢出。 */
@Composable
private fun UsageRow(label: String, value: String, ink: Color, modifier: Modifier = Modifier) {
    // fillMaxWidth combined with SpaceBetween pins the label to the left edge and the value to the
    // right.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, fontSize = 12.sp, color = ink.copy(alpha = ink.alpha * 0.72f))
        // This spacer guarantees at least 8 dp between label and value, even when the value is
        // ellipsized.
        Spacer(Modifier.width(8.dp))
        // weight with fill = false caps the value at whatever width remains after the label and
        // spacer, so long values ellipsize instead of squeezing the label. Short values keep their
        // natural width.
        Text(
            text = value,
            fontSize = 12.sp,
            color = ink,
            modifier = Modifier.weight(1f, fill = false),
            textAlign = TextAlign.End,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
