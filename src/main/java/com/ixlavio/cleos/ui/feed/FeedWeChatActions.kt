/*
 * Draws the popup action bar for one feed post, with like, comment and forward buttons, plus
 * delete when authorId is 0. The class keeps no state of its own apart from one remembered flag.
 * Every button writes to state objects owned by the caller, by building an action object over them
 * and calling it at once. Opening and closing follow menu through a LaunchedEffect that feeds a
 * separate flag, which drives a 0–1 progress read by the graphics layer. Every button is disabled
 * while busy is true.
 */
package com.ixlavio.cleos.ui.feed

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.FeedPostEntity

import kotlinx.coroutines.CoroutineScope

/**
 * Each MutableState field belongs to the caller, which reads the values these buttons write; the
 * class only passes them on to the action objects.
 */
internal class FeedWeChatActions(
    private val menu: MutableState<Boolean>,
    private val slidePx: Float,
    private val post: FeedPostEntity,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val draft: MutableState<String>,
    private val replyTo: MutableState<String?>,
    private val commenting: MutableState<Long?>,
    private val recipient: MutableState<Long?>,
    private val busy: MutableState<Boolean>,
    private val problem: MutableState<String?>,
    private val companions: State<List<CompanionEntity>>,
    private val forwarding: MutableState<FeedPostEntity?>,
    private val deleting: MutableState<FeedPostEntity?>,
) {
    @Composable
    operator fun invoke() {
        // Animation target, kept apart from menu. Only hideMenuAfterDelay is given it, so the bar's
        // shown state follows that effect rather than menu directly.
        val visibleInPopup = remember { mutableStateOf(false) }
        // Keyed on menu.value, so each open or close cancels any effect still running and starts a
        // fresh one.
        LaunchedEffect(menu.value) { hideMenuAfterDelay(menu, visibleInPopup) }
        // The duration follows the current target: 210 ms while moving toward 1 and 150 ms toward
        // 0, with the same easing both ways.
        val progress = animateFloatAsState(
            targetValue = if (visibleInPopup.value) 1f else 0f,
            animationSpec = tween(
                durationMillis = if (visibleInPopup.value) 210 else 150,
                easing = CubicBezierEasing(0.22f, 1f, 0.36f, 1f),
            ),
            label = "wechatActionBar",
        )
        // The progress State itself, not its current value, goes to MenuGraphicsBlock, and the
        // block is remembered for each progress and slidePx pair; the bar is 38 dp tall with 6 dp
        // corners.
        Row(
            modifier = Modifier
                .graphicsLayer(remember(progress, slidePx) { MenuGraphicsBlock(slidePx, progress) })
                .height(38.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Color(0xFF4C4C4C)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Icon, label and tint all switch on post.liked. Each tap builds a new LikePostAction
            // from the captured state.
            WeChatBarAction(
                icon = if (post.liked) Icons.Rounded.Favorite else Icons.Outlined.FavoriteBorder,
                label = if (post.liked) "取消" else "赞",
                tint = if (post.liked) Color(0xFFFA5151) else Color.White,
                enabled = !busy.value,
                onClick = remember(menu, scope, container, post) {
                    { LikePostAction(menu, container, post, scope, busy, problem)() }
                },
            )
            WeChatBarDivider()
            // Each tap builds a StartCommentAction over the draft, replyTo and commenting states.
            WeChatBarAction(
                icon = Icons.Outlined.ChatBubbleOutline,
                label = "评论",
                tint = Color.White,
                enabled = !busy.value,
                onClick = remember(menu, draft, replyTo, commenting, post) {
                    { StartCommentAction(post, menu, draft, replyTo, commenting)() }
                },
            )
            WeChatBarDivider()
            // Enabled only when not busy and at least one companion exists, so an empty companion
            // list leaves this button inert.
            WeChatBarAction(
                icon = Icons.AutoMirrored.Rounded.Send,
                label = "转发",
                tint = Color.White,
                enabled = !busy.value && companions.value.isNotEmpty(),
                onClick = remember(menu, recipient, post) {
                    { ForwardAction(post, menu, recipient, forwarding)() }
                },
            )
            // Only posts with authorId 0 offer a delete action.
            if (post.authorId == 0L) {
                // The divider sits inside the authorId check, so the bar never ends on a divider
                // when delete is absent.
                WeChatBarDivider()
                WeChatBarAction(
                    icon = Icons.Rounded.DeleteOutline,
                    label = "删除",
                    tint = Color.White,
                    enabled = !busy.value,
                    onClick = remember(menu, post) { { ConfirmDeleteAction(post, menu, deleting)() } },
                )
            }
        }
    }
}
