/*
 * Shows a modal dialog for choosing which companions belong to a chat group. The picked companion
 * ids live in one saveable list state, seeded from the group's active members whose companion is
 * offered in tas. Helper functions read, replace and toggle that list, and EditGroupMembersContent
 * gets it with the callbacks. Saving either passes filtered picks to a pick callback or hands a
 * name and interjection flag to a save callback.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.ixlavio.cleos.data.db.ChatGroupEntity
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.GroupMemberEntity
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette

/** Adds [member]'s companion to the picks, or removes it when it is already picked. */
internal fun toggleMemberPick(
    member: GroupMemberEntity,
    picks: MutableState<List<Long>>
): Unit {
    // For example, picks [3, 5] with companionId 5 become [3], and with companionId 7 become [3,
    // 5, 7].
    picks.value = (if (picks.value.contains(member.companionId)) picks.value - member.companionId
        else picks.value + member.companionId
    )
}

/** Hands the picks that are still active members to [onPick], or else saves name and interjections. */
internal fun saveGroupMembersDialog(
    onPick: ((List<Long>) -> Unit)?,
    onSave: (String, Boolean) -> Unit,
    picks: MutableState<List<Long>>,
    activeIds: Set<Long>,
    currentMembers: List<GroupMemberEntity>,
    name: MutableState<String>,
    interjections: MutableState<Boolean>
): Unit {
    if (onPick != null) {
        // A pick survives only if it is in activeIds and some current member with that companion
        // is active, keeping pick order: picks [1, 2] with member 2 inactive yield [1].
        onPick(picks.value.filter { id ->
            activeIds.contains(id) && currentMembers.any { it.companionId == id && it.active }
        })
    } else {
        onSave(name.value, interjections.value)
    }
}

@Composable
fun EditGroupMembersDialog(
    group: ChatGroupEntity,
    members: List<GroupMemberEntity>,
    tas: List<CompanionEntity>,
    busy: Boolean,
    problem: String?,
    onDismiss: () -> Unit,
    onSave: (List<Long>) -> Unit
) {
    val palette = LocalGlassPalette.current
    val available = tas.map { it.id }.toSet()
    // Keyed on group.id, so picks reset for another group; later changes to members do not reseed
    // them.
    val selected = rememberSaveable(group.id) {
        mutableStateOf(members.filter { it.active && available.contains(it.companionId) }.map { it.companionId })
    }
    // Picks whose companion is no longer offered are left out.
    val effective = currentPicks(selected).filter { available.contains(it) }
    // Dismiss requests are ignored while busy.
    Dialog(onDismissRequest = { if (!busy) onDismiss() }) {
        GlassSurface(
            modifier = Modifier.fillMaxWidth(),
            style = palette.card,
            contentPadding = PaddingValues(20.dp)
        ) {
            EditGroupMembersContent(
                palette, effective, available, problem, tas, members, busy, selected, onDismiss, onSave
            )
        }
    }
}

private fun currentPicks(
    selected: MutableState<List<Long>>
): List<Long> = selected.value

/**
 * Replaces the whole list without reading the current value.
 */
private fun setPicks(
    selected: MutableState<List<Long>>,
    list: List<Long>
): Unit { selected.value = list }
