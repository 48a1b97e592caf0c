package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.ixlavio.cleos.data.db.ChatGroupEntity
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.GroupMemberEntity
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette

/** Dialog for naming a new group and picking its companions; hands back the name and the chosen ids. */
@Composable
fun NewGroupDialog(companions: List<CompanionEntity>, onDismiss: () -> Unit, onCreate: (String, List<Long>) -> Unit) {
    val palette = LocalGlassPalette.current
    // The name is kept with rememberSaveable and survives activity recreation. The selection below
    // uses plain remember, so it starts empty again after recreation.
    val name = rememberSaveable { mutableStateOf("") }
    val selected = remember { mutableStateOf<List<Long>>(emptyList()) }
    Dialog(onDismissRequest = onDismiss) {
        GlassSurface(Modifier.fillMaxWidth(), style = palette.card, contentPadding = PaddingValues(20.dp)) {
            NewGroupDialogContent(companions, palette, name, onDismiss, onCreate, selected)
        }
    }
}

/** Removes the companion from the selection if it was picked, otherwise adds it. */
private fun toggleCompanion(picked: Boolean, companion: CompanionEntity, selected: MutableState<List<Long>>) {
    val list = selected.value
    // Whether to add or remove follows the caller's picked flag, not a lookup in the list, so
    // picked must match membership. Example: with [3, 5], picked true for 5 gives [3]. New ids go
    // to the end in the order they were picked.
    selected.value = if (picked) list - companion.id else list + companion.id
}

/** Hands the entered name and the chosen companion ids to [onCreate]. */
private fun createGroup(onCreate: (String, List<Long>) -> Unit, name: MutableState<String>, selected: MutableState<List<Long>>) {
    // The name is passed exactly as typed, including an empty string.
    onCreate(name.value, selected.value)
}
