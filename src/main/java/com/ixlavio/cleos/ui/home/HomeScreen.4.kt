package com.ixlavio.cleos.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.GlassPalette
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.LocalGlassPalette

import kotlinx.coroutines.launch

@Composable
private fun BoxScope.DeleteConfirmContent(
    targetName: String,
    palette: GlassPalette,
    targetTa: CompanionEntity,
    c: com.ixlavio.cleos.AppContainer,
    confirmingDeleteTa: MutableState<CompanionEntity?>,
    taRowExpanded: MutableState<Boolean>,
) {
    // 确认删除：关闭确认框、收起行，再在应用作用域里删除该 TA 的数据
    fun confirmDelete() {
        // Only the id goes into the coroutine; the cleanup steps below all key on it.
        val id = targetTa.id
        confirmingDeleteTa.value = null
        taRowExpanded.value = false
        // The work runs on the app scope because the two lines above dismiss this dialog, and it
        // must keep going after this content leaves composition.
        c.appScope.launch {
            c.companionRepo.deleteImpl(id)
            // Runs after the companion row is deleted; it only clears the caught-up marker when it
            // matches this id.
            c.finetuneRepo.clearCaughtUpAtIfMatches(id)
            com.ixlavio.cleos.data.db.ta.TaIcsEventRegistry.trimToLimit()
            com.ixlavio.cleos.companion.device.RemindManager.cancelAllForOwner(
                c.application,
                id,
                com.ixlavio.cleos.data.db.estate.EstateEntity.OWNER_COMPANION,
            )
            // Reminders are cancelled once per owner kind, so both companion-owned and
            // timeline-owned ones for this id go.
            com.ixlavio.cleos.companion.device.RemindManager.cancelAllForOwner(
                c.application,
                id,
                com.ixlavio.cleos.data.db.estate.EstateEntity.OWNER_TIMELINE,
            )
            // Runs last so the refreshed state reflects every removal above.
            c.ta.refreshAll()
        }
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "删除「$targetName」？",
            color = palette.content,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            "将删除与${targetName}的聊天记录、TA 写的日记、来往信件、记忆、设定和专属手机数据，" +
                "删除后无法恢复。",
            color = palette.contentSecondary,
            fontSize = 13.sp,
            lineHeight = 20.sp,
        )
        Row(
            modifier = Modifier.align(Alignment.End),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel only clears the pending target; unlike confirm, it leaves the row expanded.
            TextButton(onClick = { confirmingDeleteTa.value = null }) {
                Text("取消", color = palette.content)
            }
            // 危险操作：error 颜色表态
            TextButton(onClick = ::confirmDelete) {
                Text(
                    "确认删除",
                    color = palette.error,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/** Compact clickable glass tile: icon + small title + one-line value. The accent variant
 *  paints icon and value in accentContent. */
@Composable
private fun CompactNavTile(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    title: String,
    value: String,
    accent: Boolean,
    clickLabel: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalGlassPalette.current
    // The whole tile is the click target, and clickLabel is the accessibility action label.
    GlassSurface(
        modifier = modifier.clickable(
            onClickLabel = clickLabel,
            onClick = onClick,
        ),
        shape = GlassShape.Rounded(16.dp),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 9.dp),
        content = { compactNavTileContent(accent, palette, icon, title, value) },
    )
}

@Composable
private fun BoxScope.compactNavTileContent(
    accent: Boolean,
    palette: GlassPalette,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    title: String,
    value: String,
) {
    // Only the icon takes this tint; the title always uses palette.content.
    val highlight = if (accent) palette.accentContent else palette.content
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // No content description, since the title text beside it already names the tile.
        Icon(
            icon,
            contentDescription = null,
            tint = highlight,
            modifier = Modifier.size(18.dp),
        )
        Text(
            title,
            color = palette.content,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Title and value are each capped at one line with an ellipsis, so long text never grows
        // the tile.
        Text(
            value,
            color = if (accent) palette.accentContent else palette.contentTertiary,
            fontSize = 10.sp,
            fontWeight = if (accent) FontWeight.Medium else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
