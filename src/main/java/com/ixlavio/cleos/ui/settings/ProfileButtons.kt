/*
 * Lays out three text buttons for one profile inside a flow row; each button only calls
 * EndpointFields or writes the shared MutableState holders passed in, so whoever reads that state
 * decides what appears next. Using applies the profile and then sets picking to false, renaming
 * selects the profile and seeds the name, and deleting only marks the profile as pending.
 */
package com.ixlavio.cleos.ui.settings

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.data.ModelProfile

/** Button row for one profile: use, rename and delete. "Use" is disabled while the fields are busy. */
private class ProfileButtons(
    private val fields: EndpointFields,
    private val profile: ModelProfile,
    private val picking: MutableState<Boolean>,
    private val renaming: MutableState<ModelProfile?>,
    private val name: MutableState<String>,
    private val naming: MutableState<Boolean>,
    private val deleting: MutableState<ModelProfile?>,
) {
    @Composable
    fun FlowRowScope.Content() {
        TextButton(
            onClick = {
                fields.useProfile(profile)
                picking.value = false
            },
            enabled = !fields.profileBusy,
            content = { Text(Strings.of().labelUseProfile) },
        )

        // The target profile and its current name are stored before naming becomes true, so any
        // reader reacting to naming finds both already filled.
        TextButton(
            onClick = {
                renaming.value = profile
                name.value = profile.name
                naming.value = true
            },
            content = { Text(Strings.of().labelRename) },
        )

        TextButton(
            onClick = { deleting.value = profile },
            content = { Text(Strings.of().labelDelete) },
        )
    }
}
