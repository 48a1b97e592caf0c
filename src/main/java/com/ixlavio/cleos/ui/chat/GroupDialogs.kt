package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.Dialog
import com.ixlavio.cleos.data.db.GroupMemberEntity
import com.ixlavio.cleos.glass.LocalGlassPalette

@Composable
fun GroupCallDialog(
    members: List<GroupMemberEntity>,
    onDismiss: () -> Unit,
    onStart: (List<Long>) -> Unit,
) {
    val palette = LocalGlassPalette.current
    // The first two members start out selected.
    var selected by rememberSaveable {
        // With fewer than two members the list is shorter or empty; the initializer runs once, so
        // later changes to members don't reset it.
        mutableStateOf(members.take(2).map { it.companionId })
    }

    Dialog(onDismissRequest = onDismiss) {
    }
}
