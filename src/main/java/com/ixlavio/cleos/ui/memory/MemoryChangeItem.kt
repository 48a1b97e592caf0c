/*
 * Renders one list entry, picked by index from the list given at construction, as a full-width
 * clickable rounded glass surface. A click goes to an action built from that change and the shared
 * selection state, and the body shows the change's details drawn with the palette.
 */
package com.ixlavio.cleos.ui.memory

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixlavio.cleos.data.db.MemoryChangeEntity
import com.ixlavio.cleos.glass.GlassPalette
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface

/**
 * 渲染记忆改动列表中的一项，可点击。
 */
class MemoryChangeItem(
    private val items: List<MemoryChangeEntity>,
    private val selected: MutableState<Long?>,
    private val palette: GlassPalette
) {
  @Composable
  operator fun invoke(itemIndex: Int) {
    // An index outside items throws here.
    val event = items[itemIndex]
    // Keyed on event and selected, so recomposition reuses the same click handler until
    // either changes.
    GlassSurface(modifier = Modifier.fillMaxWidth().clickable(onClick = remember(
        event,
        selected
     ) {
      SelectChangeAction(event, selected)
    }), shape = GlassShape.Rounded(22.dp), contentPadding = PaddingValues(16.dp)) {
      // The details render as the surface's padded content.
      with(ChangeDetails(event, palette)) { invoke() }
    }
  }
}
