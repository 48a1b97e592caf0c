/*
 * A click callback that passes its one stored option to onChoose.
 */
package com.ixlavio.cleos.ui.settings

import com.ixlavio.cleos.ai.VoiceOption

internal class VoiceOptionClick(
    private val onChoose: (VoiceOption) -> Unit,
    private val option: VoiceOption,
) : () -> Unit {
    override fun invoke() = onChoose(option)
}
