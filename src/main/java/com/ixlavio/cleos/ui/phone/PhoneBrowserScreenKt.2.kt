/*
 * Builds the body of a confirmation dialog that asks either to clear all browsing history and
 * recent searches or to delete one browsing record. The prompt text depends on the Boolean that
 * PhoneBrowserScreen_hGBTI10_lambda_10 reads from pendingClearAll. The cancel button passes null
 * and false to two helpers. The confirm button passes every captured value to one click helper.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.db.WorldArticleEntity
import com.ixlavio.cleos.glass.GlassPalette
import kotlinx.coroutines.CoroutineScope

/**
 * The BoxScope receiver is needed so the button row can call Modifier.align inside the dialog box.
 */
@Composable
private fun BoxScope.PhoneBrowserScreen_hGBTI10_lambda_19_0(
    palette: GlassPalette,
    deleteTarget: WorldArticleEntity?,
    pendingClearAll: MutableState<Boolean>,
    pendingDeleteArticle: MutableState<WorldArticleEntity?>,
    scope: CoroutineScope,
    c: AppContainer,
    ownerId: Long,
    selectedArticleId: MutableState<Long?>,
    isMyPhone: Boolean,
    taName: String,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = if (PhoneBrowserScreen_hGBTI10_lambda_10(pendingClearAll)) "清除浏览记录与最近搜过？" else "删除这条浏览记录？",
            color = palette.content,
            fontSize = 19.sp, fontWeight = FontWeight.SemiBold
        )
        // If deleteTarget is null, the elvis operator falls back to an empty title, so the text
        // reads "· " and then the notice that deletion cannot be undone.
        Text(
            text = if (PhoneBrowserScreen_hGBTI10_lambda_10(pendingClearAll))
                "将清空当前手机的「最近搜过」与「最近浏览」记录，无法恢复。日记和相册不受影响。"
            else "· " + (deleteTarget?.title ?: "") + "\n\n删除后无法恢复。日记和相册不受影响。",
            color = palette.contentSecondary,
            fontSize = 13.sp, lineHeight = 20.sp
        )
        Row(
            modifier = Modifier.align(Alignment.End),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The click lambda is remembered with both state holders as keys, so it is rebuilt
            // only when either holder object is replaced.
            TextButton(onClick = remember(pendingDeleteArticle, pendingClearAll) { { PhoneBrowserScreen_hGBTI10_lambda_8(
                pendingDeleteArticle,
                null
            ); PhoneBrowserScreen_hGBTI10_lambda_11(pendingClearAll, false) } }) {
                Text(
                    "取消",
                    color = palette.content
                )
            }
            // Every captured value is a remember key, so the lambda never keeps a stale owner or
            // target. Note that selectedArticleId is passed last, not in key order.
            TextButton(onClick = remember(
                deleteTarget,
                scope,
                pendingClearAll,
                pendingDeleteArticle,
                c,
                ownerId,
                selectedArticleId,
                isMyPhone,
                taName
            ) { { PhoneBrowserScreen_hGBTI10_lambda_19_0_0_0_2_0(
                deleteTarget,
                scope,
                pendingClearAll,
                pendingDeleteArticle,
                c,
                ownerId,
                isMyPhone,
                taName,
                selectedArticleId
            ) } }) {
                // The button's content is built by a separate helper, which receives the palette,
                // the clear-all state and the button's RowScope receiver.
                PhoneBrowserScreen_hGBTI10_lambda_19_0_0_0_3(palette, pendingClearAll, this)
            }
        }
    }
}
