package com.ixlavio.cleos.ui.settings

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Imports the downloaded photo through the image store (bounded to 1536),
 *  records the resulting dimensions, and deletes the stored file again.
 *  Runs NonCancellable so the delete always follows the import. */
internal class TestPhotoImport(private val model: com.ixlavio.cleos.ui.settings.SettingsViewModel) {
    suspend operator fun invoke(photo: com.ixlavio.cleos.ai.DownloadedPhoto): Pair<Int, Int> = withContext(NonCancellable) {
        val imported = model.c.images.import(photo.bytes, photo.mime, 1536)
        // The finally removes the stored file even if reading dimensions throws; if import itself
        // throws, no delete runs.
        try { imported.width to imported.height } finally { model.c.images.delete(listOf(imported.file)) }
    }
}
