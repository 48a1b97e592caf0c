/*
 * Reads one taId's world articles, notes and picture looks through three sequential DAO calls and
 * returns them together as a Triple in that order.
 */
package com.ixlavio.cleos

import com.ixlavio.cleos.data.db.WorldArticleEntity
import com.ixlavio.cleos.data.db.WorldNoteEntity
import com.ixlavio.cleos.data.db.WorldPictureLookEntity

internal suspend fun AppContainer.loadWorldTables(taId: Long): Triple<List<WorldArticleEntity>, List<WorldNoteEntity>, List<WorldPictureLookEntity>> {
    val dao = db.world()
    val a = dao.articles(taId)
    val n = dao.notes(taId)
    val p = dao.pictureLooks(taId)
    return Triple(a, n, p)
}
