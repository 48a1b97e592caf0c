/*
 * Renders one memory change as text: its title from changeTitle, the names of the memories it
 * touched, when it was made and, if given, its reason.
 */
package com.ixlavio.cleos.ui.memory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.data.MemoryRules
import com.ixlavio.cleos.data.db.MemoryChangeEntity
import com.ixlavio.cleos.data.db.MemoryEntity
import com.ixlavio.cleos.glass.GlassPalette
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class ChangeDetails(private val entity: MemoryChangeEntity, private val palette: GlassPalette) {
    @Composable
    operator fun BoxScope.invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
            Text(changeTitle(entity), color = palette.content, fontWeight = FontWeight.Medium)
            // Joining the decoded before and after snapshots covers rows that were added, removed
            // or edited; a row in both lists appears twice until distinct below.
            val rows = MemoryRules.decode(entity.beforeRows) + MemoryRules.decode(entity.afterRows)
            // distinct keeps first-seen order, so before rows A and after rows A, B show as A、B.
            Text(rows.map(MemoryEntity::name).distinct().joinToString("、"), color = palette.content, fontSize = 14.sp)
            Text(
                Instant.ofEpochMilli(entity.createdAt).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")),
                color = palette.contentSecondary,
                fontSize = 12.sp)
            if (entity.reason.isNotBlank()) Text(entity.reason, color = palette.contentSecondary, fontSize = 13.sp)
        }
    }
}
