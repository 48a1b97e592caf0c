/*
 * Holds the call-caption translation state as Compose state, so anything reading these properties
 * while composing recomposes when they change. Visibility comes from the caller's state holder and
 * is therefore shared with it. startTranslation and stopTranslation change several flags together.
 * Neither touches translating or the translations map.
 */
package com.ixlavio.cleos.ui.call

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import com.ixlavio.cleos.ai.CallCaption

class CallCaptionUi(private val visibleState: MutableState<Boolean>) {
    private val pickingLanguageState = mutableStateOf(false)
    private val languageState = mutableStateOf("en")
    private val requestState = mutableStateOf<TranslationRequest?>(null)
    private val translationProblemState = mutableStateOf(false)
    private val translatingState = mutableStateOf(false)
    /**
     * Results keyed by a (String, Long) pair. Start and stop never clear it, so entries survive
     * between requests.
     */
    val translations = mutableStateMapOf<Pair<String, Long>, String>()

    class TranslationRequest(val language: String, val firstLine: Long)

    var visible: Boolean
        get() = visibleState.value
        set(value) {
            visibleState.value = value
        }

    var pickingLanguage: Boolean
        get() = pickingLanguageState.value
        set(value) {
            pickingLanguageState.value = value
        }

    var language: String
        get() = languageState.value
        set(value) {
            languageState.value = value
        }

    var request: TranslationRequest?
        get() = requestState.value
        set(value) {
            requestState.value = value
        }

    var translationProblem: Boolean
        get() = translationProblemState.value
        set(value) {
            translationProblemState.value = value
        }

    var translating: Boolean
        get() = translatingState.value
        set(value) {
            translatingState.value = value
        }

    fun startTranslation(lines: List<CallCaption>) {
        translationProblem = false
        // The request begins at the id of the last caption. For example, captions with ids 3 and 7
        // give firstLine 7, and an empty list gives 1.
        request = TranslationRequest(language, lines.lastOrNull()?.id ?: 1L)
        visible = true
    }

    /**
     * Leaves visible as it is, so captions can stay shown after translation stops.
     */
    fun stopTranslation() {
        request = null
        translationProblem = false
    }
}
