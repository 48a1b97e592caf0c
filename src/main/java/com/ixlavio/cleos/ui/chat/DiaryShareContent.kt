/*
 * Renders a diary excerpt the AI chose to share as content inside a box. It shows a header line
 * with the AI name taken from the chat UI state, then the excerpt, then a clickable link. The link
 * runs an OpenSharedDiary action built from the container and the share.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.ai.SecretShare
import com.ixlavio.cleos.glass.LocalGlassPalette

/**
 * A secret the AI chose to share from the diary.
 */
internal class DiaryShareContent(
    private val share: SecretShare,
    private val container: AppContainer,
    private val state: State<ChatUiState>,
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxScope) {
        val palette = LocalGlassPalette.current
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Reading state.value during composition subscribes this content to the chat state, so
            // a changed AI name redraws the header.
            Text(
                "${state.value.aiName}愿意告诉你一点",
                color = palette.accentContent, fontSize = 14.sp,
            )
            Text(
                share.excerpt,
                color = palette.content, fontSize = 16.sp, lineHeight = 24.sp,
            )
            // The action is remembered per container and share, so recompositions reuse one
            // instance and a new one is built only when either key changes.
            val open = remember(container, share) { OpenSharedDiary(container, share) }
            Text(
                "看看这篇日记  ›",
                color = palette.accentContent, fontSize = 14.sp,
                modifier = Modifier.clickable { open() },
            )
        }
    }
}
