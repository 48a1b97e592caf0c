/*
 * Renders one reply's activity as a collapsible glass card built from a list of ChatActivity
 * events (thoughts, running text and tool calls). The collapsed summary row works out its status
 * from the events: interrupted thoughts, and tool notes that ToolRuns.failed judges as failures.
 * It then shows a status glyph, a "thinking" label and the tool icon stack from ToolKinds.stack.
 * Tapping the row toggles expanded, and a long press is passed to onLongClick. When expanded,
 * every event is listed in its original order inside a height-capped scroll area, and tapping a
 * tool row hands its message id to onOpenCall.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.ThinkingHeartbeat

/**
 * 一条回复的“过程”。
 *
 * 收起时显示状态与工具类型图标堆叠（超出折成 +N）；展开后思考、工具调用与运行中的文字
 * 按时间顺序排成完整步骤，点工具项可查看参数和结果。
 */
@Suppress("LongParameterList")
@Composable
fun ActivityCard(
    events: List<ChatActivity>,
    live: Boolean,
    identity: Any,
    maxWidth: Dp,
    forceOpen: Boolean = false,
    onOpenCall: (Long) -> Unit,
    onLongClick: () -> Unit,
    /** 回复是否仍在思考；为 false 时心跳不再跳动。 */
    thinking: Boolean = false,
) {
    // The palette supplies every color used below: card style, error tint and secondary content
    // tint.
    val p = LocalGlassPalette.current
    // 生成中只用 remember；结束后用 rememberSaveable 保存展开状态。
    var expanded by if (live) remember(identity) { mutableStateOf(false) } else rememberSaveable(identity) { mutableStateOf(false) }
    // This effect only ever opens the card and reruns only when forceOpen changes, so a user can
    // still collapse it while forceOpen stays true, and switching forceOpen to false never
    // collapses it.
    LaunchedEffect(forceOpen) { if (forceOpen) expanded = true }
    // This is recomputed only when events is unequal to the previous key, and tools keeps the
    // original event order, so failures and stack line up with it index by index.
    val tools = remember(events) { events.filterIsInstance<ChatActivity.Tool>() }
    // 每个工具是否失败只算一次，堆叠图标与摘要描述共用
    val failures = remember(tools) { tools.map { ToolRuns.failed(it.message.note.orEmpty()) } }
    // 收起态堆叠：最多显示 3 个，超出折成 +N；被折叠掉的失败由 hiddenFailed 标出
    val stack = remember(tools, failures) { ToolKinds.stack(tools.map { it.kind }, failures, 3) }
    // Unlike tools, this is not remembered and is re-scanned on every recomposition; it is true
    // when at least one thought carries the interrupted flag.
    val interrupted = events.any { it is ChatActivity.Thought && it.interrupted }
    // This combines tool failures with interrupted thoughts, and it is only used to build the
    // accessibility description.
    val failed = failures.any { it } || interrupted
    // Any Thought event counts, even one with blank text.
    val hasThought = events.any { it is ChatActivity.Thought }
    // 描述只含计数与状态，不拼入事件内容
    val a11y = "回复过程：${tools.size} 次工具调用" +
        (if (hasThought) "，含思考内容" else "") +
        (if (live) "，正在进行" else "") +
        (if (interrupted) "，回复已中断" else "") +
        (if (failed) "，有未完成的操作" else "")
    // The card may never grow wider than the caller's maxWidth, but it can be narrower when its
    // content is short.
    val railWidth = maxWidth
    // 展开箭头：展开时旋转 180°
    val chevronRotation by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        animationSpec = spring(dampingRatio = 0.85f, stiffness = 400f),
        label = "activity-chevron",
    )
    // 展开详情的纵向滚动状态
    val detailScroll = rememberScrollState()
    // The whole card, summary and details alike, sits in one rounded glass surface whose width is
    // capped at railWidth.
    GlassSurface(
        modifier = Modifier.widthIn(max = railWidth),
        style = p.card,
        shape = GlassShape.Rounded(16.dp),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 3.dp),
    ) {
        // animateContentSize springs the height and width change when the details appear or
        // disappear, and when the summary switches between content width and full width.
        Column(
            modifier = Modifier.animateContentSize(spring(dampingRatio = 0.88f, stiffness = 400f)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
        // 展开时摘要行铺满宽度；收起时按内容宽度。
        val summaryWidth = if (expanded) Modifier.fillMaxWidth() else Modifier
        // 最小触控尺寸与读屏语义
        val summaryA11y = summaryWidth.widthIn(min = 28.dp).heightIn(min = 22.dp).semantics {
            // Screen readers hear the count-and-status sentence instead of the icons, which all
            // have null content descriptions.
            contentDescription = a11y
            // This state label and the click label below flip together with expanded, so spoken
            // feedback follows each toggle.
            stateDescription = if (expanded) "已展开" else "已收起"
        }
        // This is the click action label for the summary row, worded as the action the next tap
        // will perform.
        val toggleLabel = if (expanded) "收起回复过程" else "展开回复过程"
        // Passing a null interaction source and a null indication means a tap shows no ripple; the
        // chevron rotation is the only visual feedback.
        Row(
            modifier = summaryA11y.combinedClickable(
                interactionSource = null,
                indication = null,
                onClickLabel = toggleLabel,
                role = Role.Button,
                // 长按进入多选
                onLongClickLabel = "多选过程记录",
                onLongClick = onLongClick,
                onClick = { expanded = !expanded },
            ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 有思考时显示心跳，只有运行时显示呼吸点；中断时换成错误色警告图标。
            if (hasThought || live) {
                // An interrupted reply takes priority: its warning replaces both the heartbeat and
                // the dot, and the label that follows is skipped too.
                if (interrupted) {
                    Icon(
                        imageVector = Icons.Outlined.Warning,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = p.error,
                    )
                } else if (hasThought || thinking) {
                    // The heartbeat is shown for finished replies that had thoughts, but it only
                    // animates while the reply is both live and thinking.
                    ThinkingHeartbeat(running = live && thinking, modifier = Modifier.size(16.dp))
                } else {
                    // This branch needs no thought and thinking false, and the outer guard then
                    // forces live to be true, so the dot here is always the breathing one.
                    ActivityDot(running = live)
                }
                // Because of the outer guard, thinking without live and without any thought shows
                // neither a glyph nor this label.
                if (!interrupted && (hasThought || thinking)) {
                    Spacer(Modifier.width(6.dp))
                    // 只显示状态文字，不显示思考内容
                    Text(
                        if (live && thinking) "心里在想" else "想了想",
                        color = p.contentSecondary,
                        fontSize = 13.sp,
                    )
                }
                // This gap is added only if tool icons follow, so a summary with only a status
                // glyph leads straight to the chevron spacer.
                if (stack.shown.isNotEmpty()) Spacer(Modifier.width(6.dp))
            }
            // 图标之间用短横线分隔
            stack.shown.forEachIndexed { index, (k, failedOne) ->
                if (index > 0) {
                    // This is a 6dp by 1dp translucent dash drawn between neighbouring icons,
                    // never before the first one.
                    Box(
                        Modifier
                            .padding(horizontal = 2.dp)
                            .width(6.dp)
                            .height(1.dp)
                            .background(p.contentSecondary.copy(alpha = 0.35f)),
                    )
                }
                // Each entry pairs a tool kind with its failure flag. For example, three tools
                // with the second one failed show kind icon, dash, warning, dash, kind icon.
                Icon(
                    // 失败的堆叠项用错误色警告图标
                    imageVector = if (failedOne) Icons.Outlined.Warning else icon(k),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = if (failedOne) p.error else p.contentSecondary,
                )
            }
            // more counts the tools folded out of the three visible slots; with five tools it
            // reads "+2".
            if (stack.more > 0) {
                Spacer(Modifier.width(6.dp))
                Text("+${stack.more}", color = p.contentSecondary, fontSize = 11.sp)
            }
            // 被折叠掉的工具里有失败时显示警告角标
            if (stack.hiddenFailed) {
                Spacer(Modifier.width(4.dp))
                // The warning badge shows a failure that is hidden behind +N, since those folded
                // tools have no icon of their own.
                Icon(
                    imageVector = Icons.Outlined.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = p.error,
                )
            }
            // The gap before the chevron is wider when there are no tool icons, so the chevron
            // does not crowd a bare status glyph.
            Spacer(Modifier.width(if (stack.shown.isEmpty()) 8.dp else 4.dp))
            // The chevron turns 180 degrees through chevronRotation rather than swapping icons, so
            // the turn animates with the spring.
            Icon(
                imageVector = Icons.Rounded.ExpandMore,
                contentDescription = null,
                modifier = Modifier.size(14.dp).graphicsLayer { rotationZ = chevronRotation },
                tint = p.contentSecondary,
            )
        }
        // The detail list is composed only while expanded, but detailScroll is remembered outside
        // this branch, so the scroll position survives collapsing and reopening.
        if (expanded) {
            // A small gap and a faint full-width rule separate the summary row from the detail
            // list.
            Spacer(Modifier.height(4.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(p.content.copy(alpha = 0.08f)),
            )
            // 全部步骤保留原时间顺序，最高 300dp，超出纵向滚动。
            Column(
                modifier = Modifier
                    .heightIn(max = 300.dp)
                    .verticalScroll(detailScroll)
                    .padding(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Events are drawn in list order, so thoughts, running text and tools appear
                // interleaved just as they happened.
                events.forEach { entry ->
                    when (entry) {
                        is ChatActivity.Thought -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // 中断时标题写明并用错误色
                            Text(
                                text = if (entry.interrupted) "心里想了想 · 回复已中断" else "心里想了想",
                                color = if (entry.interrupted) p.error else p.contentSecondary,
                                fontSize = 12.sp,
                            )
                            // 思考正文可选中复制
                            SelectionContainer {
                                // Leading and trailing whitespace is trimmed so blank lines around
                                // the thought do not add height inside the 300dp cap.
                                Text(
                                    entry.text.trim(),
                                    color = p.contentSecondary,
                                    fontSize = 13.sp,
                                    lineHeight = 19.sp,
                                )
                            }
                        }
                        is ChatActivity.Running -> Text(
                            entry.text,
                            color = p.contentSecondary,
                            fontSize = 13.sp,
                            lineHeight = 19.sp,
                        )
                        is ChatActivity.Tool -> {
                            // A null note becomes empty text, and failure is judged again from
                            // that same string rather than by index into failures.
                            val note = entry.message.note.orEmpty()
                            val toolFailed = ToolRuns.failed(note)
                            // The whole row is the tap target and it passes the tool message id,
                            // not a list position, to onOpenCall.
                            Row(
                                modifier = Modifier.fillMaxWidth()
                                    .clickable(onClickLabel = "查看工具参数和结果", role = Role.Button) { onOpenCall(entry.message.id) }
                                    .padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Icon(
                                    imageVector = if (toolFailed) Icons.Outlined.Warning else icon(entry.kind),
                                    contentDescription = null,
                                    modifier = Modifier.size(14.dp),
                                    tint = if (toolFailed) p.error else p.contentSecondary,
                                )
                                // weight(1f) lets the note take the remaining width so the
                                // trailing arrow stays at the row's end even when the note is
                                // ellipsized.
                                Text(
                                    text = entry.message.note.orEmpty(),
                                    modifier = Modifier.weight(1f),
                                    color = if (toolFailed) p.error else p.contentSecondary,
                                    fontSize = 13.sp,
                                    // 一个工具最多显示三行，超出省略。
                                    lineHeight = 19.sp,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 3,
                                )
                                // This arrow glyph is decorative only; the row's click label
                                // carries the meaning for screen readers.
                                Text("›", color = p.contentSecondary, fontSize = 13.sp)
                            }
                        }
                    }
                }
            }
        }
        }
    }
}

/** 运行状态小圆点；运行中呼吸闪烁。 */
@Composable
private fun ActivityDot(running: Boolean) {
    // The dot takes its color from the palette's secondary content color.
    val p = LocalGlassPalette.current
    // 运行中 alpha 在 0.35 与 0.9 之间往复；否则固定 0.45
    val alpha = if (running) {
        // The transition exists only while running, so turning running off discards it and a later
        // run starts again from 0.35.
        val transition = rememberInfiniteTransition(label = "activity-status")
        // Each tween leg lasts 1000 ms and Reverse plays it back, so one full breath is 0.35 to
        // 0.9 and back over about two seconds.
        val breath by transition.animateFloat(
            initialValue = 0.35f,
            targetValue = 0.9f,
            animationSpec = infiniteRepeatable(tween(1000), RepeatMode.Reverse),
            label = "activity-breath",
        )
        breath
    } else {
        0.45f
    }
    // The dot is a 4dp circle whose alpha is applied before the background, so it fades the whole
    // dot.
    Box(
        Modifier
            .size(4.dp)
            .alpha(alpha)
            .background(
                p.contentSecondary,
                CircleShape,
            ),
    )
}
