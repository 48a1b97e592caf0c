/*
 * Loads one companion's persona once, then autosaves edits to it. The init coroutine reads the
 * row, sets text, saved and name, marks loaded, then starts watch(). watch() debounces changes to
 * text and hands them to save(). save() skips a value equal to the last one written and stores at
 * most PERSONA_LIMIT characters. onCleared writes the latest text on appScope after the view model
 * is gone.
 */
package com.ixlavio.cleos.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.ixlavio.cleos.AppContainer

import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import androidx.compose.runtime.snapshotFlow

/** 给单个 TA 写「人设 / 系统提示词」，存于 ta.persona。 */
class PersonaViewModel(private val c: AppContainer, private val companionId: Long) : ViewModel() {
    var text by mutableStateOf("")
    var name by mutableStateOf(""); private set
    var loaded by mutableStateOf(false); private set
    private var saved = ""

    init {
        viewModelScope.launch {
            val ta = c.db.companions().get(companionId)
            text = ta?.persona ?: ""
            // Seeding saved with the loaded text makes save() a no-op until the user actually
            // changes it.
            saved = text
            name = ta?.name?.trim().orEmpty()
            loaded = true
            // watch() keeps collecting for the lifetime of viewModelScope, so it has to be the
            // last step here.
            watch()
        }
    }

    /** 输入中自动保存：防抖 500ms 落库，不依赖离开时机。 */
    @OptIn(FlowPreview::class)
    private suspend fun watch() {
        snapshotFlow { text }
            .drop(1)                   // 跳过加载时的初值，否则首帧就会被「save」一次
            .debounce(500)
            .collect { save(it) }
    }

    private suspend fun save(t: String) {
        // saved keeps the untruncated text, so the comparison uses what was typed, not what was
        // stored.
        if (t == saved) return
        saved = t
        c.companions.update(companionId) { it.copy(persona = t.take(PERSONA_LIMIT)) }
    }

    /** 最后一道兜底：离开页面（清空）时补写一次，既有改动也不丢。走 appScope，超出页面生命周期也能完成。 */
    override fun onCleared() {
        // Before loading finishes, text does not yet hold the stored persona, so nothing is
        // written.
        if (!loaded) return
        val t = text
        c.appScope.launch { save(t) }
    }
}
