package com.ixlavio.cleos.ui.letters

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.db.LetterEntity

/** 删除一封信。 */
internal suspend fun deleteLetter(container: AppContainer, letter: LetterEntity) =
    container.letters.delete(letter.id)
