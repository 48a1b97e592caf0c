/*
 * Shows a pill-shaped status banner, centred at the top just below the status bar, whenever the
 * collected EyeBannerState is non-null. The pill slides down and fades in when a state arrives,
 * then slides up and fades out when the state turns null. The last non-null state is remembered so
 * the exit animation still has content to draw. The text joins taName and a non-blank message, or
 * falls back to label, and the closed flag picks the eye icon and its tint.
 */
package com.ixlavio.cleos.ui.common

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.ixlavio.cleos.companion.EyeBannerState

import kotlinx.coroutines.flow.StateFlow

@Composable
fun InAppDynamicIslandHost(stateFlow: StateFlow<EyeBannerState?>) {
    // Collection follows the lifecycle, so new values arrive only while the host lifecycle is at
    // least started.
    val banner by stateFlow.collectAsStateWithLifecycle()
    var lastBanner by remember { mutableStateOf(banner) }
    // Runs on every recomposition: a non-null banner overwrites lastBanner, while a null banner
    // leaves the previous value in place.
    banner?.let { lastBanner = it }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(top = 6.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        // The offset lambdas return minus the full height, so the pill enters from just above its
        // final position and leaves the same way.
        AnimatedVisibility(
            visible = banner != null,
            enter = slideInVertically { -it } + fadeIn(),
            exit = slideOutVertically { -it } + fadeOut()
        ) {
            // During the exit animation banner is already null, so the last shown banner is drawn
            // while the pill slides and fades out.
            val state = banner ?: lastBanner ?: return@AnimatedVisibility
            // For example, taName "A" with message "hi" gives "A：hi" with a full-width colon,
            // while a null, empty or whitespace-only message shows label instead.
            val message = state.message?.takeIf { it.isNotBlank() }?.let { "${state.taName}：${it}" } ?: state.label
            // The width grows with the text between 112 and 280 dp, and beyond that the
            // single-line Text below is cut off with an ellipsis.
            Row(
                modifier = Modifier
                    .widthIn(min = 112.dp, max = 280.dp)
                    .height(38.dp)
                    .clip(CircleShape)
                    .background(Color(0xEE0C0E14))
                    .border(1.dp, Color(0x3DFFFFFF), CircleShape)
                    .padding(horizontal = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon has no content description, so accessibility services get the state
                // only from the text.
                val icon = if (state.closed) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = Color(if (state.closed) 0xB8C8D2E6 else 0xFFA8E0FF)
                )
                Text(
                    text = message,
                    color = Color(0xFFF4F7FF),
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
