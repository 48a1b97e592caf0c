/*
 * Runs the same two steps as the Use button's click as a no-argument function: it applies the
 * profile through fields and then sets picking to false.
 */
package com.ixlavio.cleos.ui.settings

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.data.ModelProfile

internal class UseProfileAction(private val fields: EndpointFields, private val profile: ModelProfile, private val picking: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        fields.useProfile(profile)
        picking.value = false
    }
}
