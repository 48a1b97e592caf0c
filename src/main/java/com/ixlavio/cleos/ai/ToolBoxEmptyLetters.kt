/*
 * Returns an empty LetterEntity list for any id, without reading anything.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.db.LetterEntity

internal suspend fun ToolBox.emptyLetters(id: Long): List<LetterEntity> {
        return emptyList()
    }
