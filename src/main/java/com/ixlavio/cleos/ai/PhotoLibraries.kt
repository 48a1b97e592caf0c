/*
 * Puts several photo sources behind one PhotoSource. A search tries the optional browser source
 * first, then falls back to the library that the selected callback returns. A download uses the
 * browser when the candidate id passes BrowserPhotoText.validId, and otherwise uses the source for
 * the candidate's own library.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.PhotoLibrary
import kotlin.coroutines.cancellation.CancellationException

/**
 * Tries the browser source first when present, then routes searches to the selected library.
 */
class PhotoLibraries(
    private val openverse: PhotoSource,
    private val wordpress: PhotoSource,
    private val browser: PhotoSource? = null,
    private val selected: suspend () -> PhotoLibrary,
) : PhotoSource {
    fun forLibrary(library: PhotoLibrary): PhotoSource = when (library) {
        // Web uses openverse when no browser source was given.
        PhotoLibrary.Web -> browser ?: openverse
        PhotoLibrary.Openverse -> openverse
        PhotoLibrary.WordPress -> wordpress
    }

    override suspend fun search(query: String): List<PhotoCandidate> {
        // A browser failure counts as no results, so the selected library still gets searched.
        // Cancellation is rethrown so that coroutine cancellation still propagates.
        browser?.let { source ->
            val found = runCatching { source.search(query) }
                .onFailure { if (it is CancellationException) throw it }
                .getOrDefault(emptyList())
            if (found.isNotEmpty()) return found
        }
        // selected() is called again on every search that reaches this fallback.
        return forLibrary(selected()).search(query)
    }

    override suspend fun download(candidate: PhotoCandidate): DownloadedPhoto {
        val source = browser
            ?.takeIf { BrowserPhotoText.validId(candidate.id) }
            ?: forLibrary(candidate.library)
        return source.download(candidate)
    }
}
