/*
 * Imports the content at uri into the entry with the given id and writes a user-facing result or
 * error text into note.
 */
package com.ixlavio.cleos.ui.settings

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.ImportException
import kotlinx.coroutines.CoroutineScope

internal class ImportLoreAction(
    private val c: AppContainer,
    private val uri: Uri,
    private val id: Long,
    private val note: MutableState<String?>,
    private val importing: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        note.value = try {
            // The import result's said() supplies the success text.
            c.imports.import(uri, id).said()
        } catch (e: ImportException) {
            // a typed, user-facing reason
            e.message
        } catch (e: Exception) {
            "出错了：${e.message ?: e.javaClass.simpleName}"
        }
        // Reached after every caught exception, so the flag clears on success and on failure
        // alike.
        importing.value = false
    }
}
