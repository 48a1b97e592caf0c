package com.ixlavio.cleos.ai

/**
 * An online photo search and download source.
 */
interface PhotoSource {
    /** Returns candidates for the query. An empty list is a normal outcome. */
    suspend fun search(query: String): List<PhotoCandidate>
    /**
     * PhotoLibraries routes this call by the candidate's id and library.
     */
    suspend fun download(candidate: PhotoCandidate): DownloadedPhoto
}
