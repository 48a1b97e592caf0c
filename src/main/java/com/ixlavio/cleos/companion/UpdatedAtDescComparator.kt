/*
 * Sorts newest first: arguments to compareValues are swapped, so larger updatedAt comes first.
 */
package com.ixlavio.cleos.companion

import com.ixlavio.cleos.data.db.ConversationEntity

internal class UpdatedAtDescComparator : Comparator<ConversationEntity> {
    override fun compare(a: ConversationEntity, b: ConversationEntity): Int =
        compareValues(b.updatedAt, a.updatedAt)
}
