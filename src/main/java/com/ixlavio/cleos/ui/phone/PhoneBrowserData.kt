/*
 * Builds one companion's browser snapshot from stored articles, notes and picture looks. Only
 * records with that companion id are kept, and only articles in the "outside" space. Queries and
 * questions from all three sources merge into a short recent-searches list. Articles showing signs
 * of reading become history entries, each with a note preview, a count of notes and looks, and its
 * latest activity time.
 */
package com.ixlavio.cleos.ui.phone

import com.ixlavio.cleos.data.db.WorldArticleEntity
import com.ixlavio.cleos.data.db.WorldNoteEntity
import com.ixlavio.cleos.data.db.WorldPictureLookEntity

object PhoneBrowserData {
    private const val MAX_SEARCHES = 8
    private const val NOTE_PREVIEW_LIMIT = 90

    fun build(
        taId: Long?,
        articles: List<WorldArticleEntity>,
        notes: List<WorldNoteEntity> = emptyList(),
        looks: List<WorldPictureLookEntity> = emptyList(),
    ): BrowserSnapshot {
        // Only positive ids or -1 are accepted; null, zero or any other negative id returns an
        // empty snapshot.
        val userId = taId?.takeIf { it > 0L || it == -1L } ?: return BrowserSnapshot(emptyList(), emptyList())
        val outsideArticles = articles
            .filter { it.id > 0L && it.companionId == userId && it.space == "outside" }
            .distinctBy { it.id }
        val outsideNotes = notes.filter { it.companionId == userId }
        val outsideLooks = looks.filter { it.companionId == userId }
        val notesByArticle = outsideNotes.groupBy { it.articleId }
        val looksByArticle = outsideLooks.groupBy { it.articleId }

        // An article's time is readAt, falling back to createdAt. Sorting newest first before
        // distinctBy keeps each query's latest time, so "cats" at 5 and at 9 yields one item at 9.
        // Duplicates must match exactly after trimming.
        val searches = outsideArticles
            .mapNotNull { article ->
                val query = article.searchQuery.trim()
                if (query.isBlank()) null else BrowserSearchItem(query, article.readAt ?: article.createdAt)
            }
            .plus(
                outsideNotes.mapNotNull { note ->
                    val query = note.question.trim()
                    if (query.isBlank()) null else BrowserSearchItem(query, note.createdAt)
                },
            )
            .plus(
                outsideLooks.mapNotNull { look ->
                    val query = look.question.trim()
                    if (query.isBlank()) null else BrowserSearchItem(query, look.createdAt)
                },
            )
            .sortedByDescending { it.timeAt }
            .distinctBy { it.query }
            .take(MAX_SEARCHES)

        val history = outsideArticles
            .mapNotNull { article ->
                val articleNotes = notesByArticle[article.id].orEmpty()
                val articleLooks = looksByArticle[article.id].orEmpty()
                    .filter { it.content.isNotBlank() || it.question.isNotBlank() }
                // An article is dropped when it has no read offset, no read time, no notes and no
                // look with a non-blank content or question.
                val hasReadEvidence = article.readOffset > 0 || (article.readAt ?: 0L) > 0L || articleNotes.isNotEmpty() || articleLooks.isNotEmpty()
                if (!hasReadEvidence) return@mapNotNull null

                // The preview takes the newest non-blank note or look content, collapses
                // whitespace runs to single spaces and cuts it to 90 characters. It is empty when
                // there is none.
                val preview = (
                    articleNotes.map { it.createdAt to it.content } +
                        articleLooks.map { it.createdAt to it.content }
                    )
                    .sortedByDescending { it.first }
                    .firstOrNull { it.second.isNotBlank() }
                    ?.second
                    ?.replace(Regex("\\s+"), " ")
                    ?.trim()
                    ?.take(NOTE_PREVIEW_LIMIT)
                    .orEmpty()

                val latestNoteAt = articleNotes.maxOfOrNull { it.createdAt } ?: 0L
                val latestLookAt = articleLooks.maxOfOrNull { it.createdAt } ?: 0L
                // timeAt is the latest of read time, newest note, newest look and creation time;
                // history sorts by it descending, with ties broken by the higher article id.
                BrowserHistoryItem(
                    article = article,
                    notePreview = preview,
                    noteCount = articleNotes.size + articleLooks.size,
                    timeAt = maxOf(
                        article.readAt ?: 0L,
                        latestNoteAt,
                        latestLookAt,
                        article.createdAt,
                    ),
                )
            }
            .sortedWith(compareByDescending<BrowserHistoryItem> { it.timeAt }.thenByDescending { it.article.id })

        return BrowserSnapshot(searches = searches, history = history)
    }
}
