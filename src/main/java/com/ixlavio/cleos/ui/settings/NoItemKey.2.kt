/*
 * A list key function that returns null for every voice option.
 */
package com.ixlavio.cleos.ui.settings

import com.ixlavio.cleos.ai.VoiceOption

private object VoiceOptionNoItemKey : (VoiceOption) -> Any? {
    override fun invoke(item: VoiceOption): Any? = null
}
