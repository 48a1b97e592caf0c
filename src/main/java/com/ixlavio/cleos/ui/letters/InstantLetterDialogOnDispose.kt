package com.ixlavio.cleos.ui.letters

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.db.LetterEntity
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/** On dispose, saves the current title and text in the app scope, unless the letter
 *  is not editable, already finished, or not loaded. */
    class InstantLetterDialogOnDispose(
        private val editable: Boolean,
        private val container: AppContainer,
        private val row: MutableState<LetterEntity?>,
        private val finished: MutableState<Boolean>,
        private val title: MutableState<String>,
        private val text: MutableState<String>,
        private val lock: Mutex,
        private val companionId: Long,
    ) : DisposableEffectResult {
        override fun dispose() {
            // Read once so the null check and the save use the same row.
            val letter = row.value
            if (!editable || finished.value || letter == null) return
            // Copied now so the save holds the text shown at dispose, not later state.
            val savedTitle = title.value
            val savedBody = text.value
            // The app scope keeps the save from being tied to the disposed dialog.
            container.appScope.launch {
                saveOrDeleteLocked(lock, letter, companionId, savedTitle, savedBody, container)
            }
        }
    }
